/*
 * Mutable response holding state and pet type lists, an installment count and WhatsApp fields, all
 * defaulting to null.
 */
package gartetor.com.br.kotlinbaseapp.models

import gartetor.com.br.kotlinbaseapp.utils.BaseResponse
import java.util.ArrayList

class HomeResponse(
  var states: ArrayList<State>? = null,
  var pet_types: ArrayList<PetType>? = null,
  var installments: Int? = null,
  var whatsapp: String? = null,
  var whatsapp_msg: String? = null
) : BaseResponse()

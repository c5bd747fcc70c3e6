/*
 * Charge result with invoice id, message, success flag and url, all nullable, extending
 * BaseResponse.
 */
package gartetor.com.br.kotlinbaseapp.models

import gartetor.com.br.kotlinbaseapp.utils.BaseResponse

data class ChargeResponse(var invoice_id: String? = null,
                          var message: String? = null,
                          var success : Boolean? = null,
                          var url: String? = null) : BaseResponse()

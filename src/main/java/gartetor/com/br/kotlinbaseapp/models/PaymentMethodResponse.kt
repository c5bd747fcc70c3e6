/*
 * Response pairing an id with card holder data, typed as a BaseResponse.
 */
package gartetor.com.br.kotlinbaseapp.models

import gartetor.com.br.kotlinbaseapp.utils.BaseResponse

data class PaymentMethodResponse (
    val id: String?,
    val data: CreditCardHolderData?
 ) : BaseResponse()

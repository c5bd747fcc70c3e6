/*
 * Response extending BaseResponse that carries a created client's nullable id.
 */
package gartetor.com.br.kotlinbaseapp.models

import gartetor.com.br.kotlinbaseapp.utils.BaseResponse

data class CreateClientResponse(
    val id: String?
) : BaseResponse()

/*
 * A name, email and password, as a BaseResponse a CallbackWrapper can receive.
 */
package gartetor.com.br.kotlinbaseapp.models

import gartetor.com.br.kotlinbaseapp.utils.BaseResponse

data class Teste(var name: String? = null, var email: String? = null, var password: String? = null) : BaseResponse()

/*
 * Response with an id, test flag and optional extra info.
 */
package gartetor.com.br.kotlinbaseapp.models

import gartetor.com.br.kotlinbaseapp.utils.BaseResponse

data class TokenResponse(val id: String?, val test: Boolean?, val extra_info: ExtraInfo? = null) : BaseResponse()

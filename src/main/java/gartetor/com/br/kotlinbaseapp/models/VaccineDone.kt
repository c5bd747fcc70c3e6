/*
 * Wraps a vaccine's optional done_at string in the shared BaseResponse type.
 */
package gartetor.com.br.kotlinbaseapp.models

import gartetor.com.br.kotlinbaseapp.utils.BaseResponse

data class VaccineDone(var done_at: String?) : BaseResponse()

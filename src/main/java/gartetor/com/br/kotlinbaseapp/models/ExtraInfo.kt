/*
 * Card summary of brand, holder, display number and integer expiry month and year.
 */
package gartetor.com.br.kotlinbaseapp.models

data class ExtraInfo(
    val brand: String?,
    val holder_name: String?,
    val display_number: String?,
    val month: Int?,
    val year: Int?
)

/*
 * Raw card input where every field, month and year included, is a nullable string.
 */
package gartetor.com.br.kotlinbaseapp.models

data class CreditCardData(
    val first_name: String?,
    val last_name: String?,
    val number: String?,
    val month: String?,
    val year: String?,
    val verification_value: String?
)

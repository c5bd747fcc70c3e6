/*
 * Pairs a card holder's name with a number string meant for display.
 */
package gartetor.com.br.kotlinbaseapp.models

data class CreditCardHolderData(
    val holder_name: String?,
    val display_number: String?
)

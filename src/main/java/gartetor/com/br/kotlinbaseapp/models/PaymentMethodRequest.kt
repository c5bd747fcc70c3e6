/*
 * Request body carrying a card token, a description and a default-card flag.
 */
package gartetor.com.br.kotlinbaseapp.models

data class PaymentMethodRequest(
        val token: String?,
        val description: String? = "petimuni_app",
        val set_as_default: Boolean? = true
)

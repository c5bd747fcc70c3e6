/*
 * Bundles card data with test flag, method and account id defaults.
 */
package gartetor.com.br.kotlinbaseapp.models

data class TokenRequest(val data: CreditCardData?, val test: Boolean = Constants.IUGU_TEST, val method: String? = "credit_card", val account_id: String? = Constants.IUGU_ID)

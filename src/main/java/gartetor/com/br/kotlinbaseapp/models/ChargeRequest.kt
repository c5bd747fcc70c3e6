/*
 * Mutable charge request body with payment method, email, items and customer; months defaults to
 * 1.
 */
package gartetor.com.br.kotlinbaseapp.models

data class ChargeRequest(var customer_payment_method_id: String? = null,
                         var email: String? = null,
                         var items: ArrayList<Item>? = null,
                         var customer_id: String? = null,
                         var months: Int?  = 1)

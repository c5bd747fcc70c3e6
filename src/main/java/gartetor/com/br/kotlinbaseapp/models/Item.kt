/*
 * Order item with a nullable description and a price in cents, whose quantity defaults to one.
 */
package gartetor.com.br.kotlinbaseapp.models

data class Item(
    var description: String? = null,
    var quantity: Int = 1,
    var price_cents: Long? = null
)

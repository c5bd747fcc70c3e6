/*
 * Request body with a client's nullable name and email.
 */
package gartetor.com.br.kotlinbaseapp.models

data class CreateClientRequest(
    val name: String?,
    val email: String?
)

/*
 * One attachment of a SlackRequest message: colour, author, title, text and Field entries, each
 * optional.
 */
package gartetor.com.br.kotlinbaseapp.models

data class Attachment(var color: String? = null,
                      var author_name: String? = null,
                      var title: String? = null,
                      var text: String? = null,
                      var fields: ArrayList<Field>? = null)

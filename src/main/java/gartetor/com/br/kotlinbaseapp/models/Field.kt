/*
 * A title and value pair listed in an Attachment; either may be null.
 */
package gartetor.com.br.kotlinbaseapp.models

data class Field(var title: String? = null, var value: String? = null)

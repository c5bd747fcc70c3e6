/*
 * Immutable name and gender pair; toString joins them, e.g. "Rex / male".
 */
package gartetor.com.br.kotlinbaseapp.models

data class Character(
    val name: String, val gender: String) {
    override fun toString(): String {
        return "$name / $gender"
    }
}

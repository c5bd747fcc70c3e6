/*
 * Wraps a list of Film under results; the list itself may be null.
 */
package gartetor.com.br.kotlinbaseapp.models

data class FilmResult(var results: ArrayList<Film>? = null)

/*
 * Holds only a film's title, which may be null; FilmResult lists these.
 */
package gartetor.com.br.kotlinbaseapp.models

data class Film(var title: String? = null)

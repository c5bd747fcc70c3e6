/*
 * Tests whether a whole string matches Android's standard email pattern; matches() rejects a match
 * on only part of it.
 */
package gartetor.com.br.kotlinbaseapp.utils.forms

import android.util.Patterns

object FormValidatorUtil {
    fun isEmailValid(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()
}

/*
 * Declares one app-wide flag, FACEBOOK_ENABLED, fixed at false in the companion object.
 */
package gartetor.com.br.kotlinbaseapp.settings

class AppSettings {

    companion object {
        val FACEBOOK_ENABLED = false
    }
}

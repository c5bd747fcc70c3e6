package gartetor.com.br.kotlinbaseapp

import gartetor.com.br.kotlinbaseapp.login.LoginActivity
import gartetor.com.br.kotlinbaseapp.main.MainActivity

import android.app.Activity


import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LoginTest : AppTestBase() {

    private fun Activity.click(id: Int) = findViewById<android.view.View>(id).performClick()

    /** Valid credentials -> POST login -> MainActivity; the Facebook button starts the SDK's login screen. */
    @Test
    fun logsInAndHandsFacebookLoginToSdk() {
        val a = launch(LoginActivity::class.java)
        a.type(R.id.emailEdt, "ana@example.com")
        a.type(R.id.password, "segredo")
        a.click(R.id.loginBtn)
        assertEquals(MainActivity::class.java.name, nextStarted()?.component?.className)

        // nextStarted took the login intent off the queue, so this call sees only what the
        // Facebook button starts.
        a.click(R.id.facebookBtn)
        assertEquals("com.facebook.FacebookActivity", nextStarted()?.component?.className)
    }

    /** LoginViewModel's rules as the screen shows them: only the first failing field carries an error. */
    @Test
    fun formShowsFirstFailingFieldOnly() {
        val a = launch(LoginActivity::class.java)
        a.type(R.id.password, "abc")
        a.click(R.id.loginBtn)
        // The password "abc" is too short as well, but only the email, the first failing field,
        // carries an error.
        assertEquals("Este campo é obrigatório", a.error(R.id.emailInput))
        assertNull(a.error(R.id.passwordInput))

        a.type(R.id.emailEdt, "ana@example")
        a.click(R.id.loginBtn)
        assertEquals("Digite um e-mail válido", a.error(R.id.emailInput))
        assertNull(a.error(R.id.passwordInput))

        a.type(R.id.emailEdt, "ana@example.com")
        a.click(R.id.loginBtn)
        assertNull(a.error(R.id.emailInput))
        assertEquals("A senha é muito curta", a.error(R.id.passwordInput))

        a.type(R.id.password, "")
        a.click(R.id.loginBtn)
        assertEquals("Este campo é obrigatório", a.error(R.id.passwordInput))

        // Three characters were rejected as too short and four pass, after which the login goes
        // through.
        a.type(R.id.password, "abcd")
        a.click(R.id.loginBtn)
        assertNull(a.error(R.id.passwordInput))
        assertEquals(MainActivity::class.java.name, nextStarted()?.component?.className)
    }
}

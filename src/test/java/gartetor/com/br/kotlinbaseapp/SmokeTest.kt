package gartetor.com.br.kotlinbaseapp

import gartetor.com.br.kotlinbaseapp.main.MainActivity
import org.junit.Assert.assertTrue
import org.junit.Test

class SmokeTest : AppTestBase() {
    @Test
    fun mainOpens() {
        signUp()
        val main = launch(MainActivity::class.java)
        assertTrue(settleUntil { shows(main.window.decorView, "Rex") })
    }
}

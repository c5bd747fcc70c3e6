/*
 * Robolectric tests of SplashActivity's start path. The first test checks that the launcher caches
 * GET home in UserPref, then routes to register, Main or pet registration depending on the stored
 * session and whether it has a pet. The second checks that a failing GET home still lets the
 * splash move on, and that the register form then opens with a one-entry state spinner.
 */
package gartetor.com.br.kotlinbaseapp

import gartetor.com.br.kotlinbaseapp.main.MainActivity
import gartetor.com.br.kotlinbaseapp.register.RegisterActivity
import gartetor.com.br.kotlinbaseapp.registerpet.RegisterPetActivity
import gartetor.com.br.kotlinbaseapp.splash.SplashActivity
import gartetor.com.br.kotlinbaseapp.utils.UserPref

import android.widget.Spinner

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class StartTest : AppTestBase() {

    /** The launcher caches GET home, then routes by the stored session. */
    @Test
    fun splashCachesHomeAndRoutesBySession() {
        // Starts with no cached home, so the assertion after launch shows the splash filled it.
        assertNull(UserPref.home)
        launch(SplashActivity::class.java)
        assertEquals(RegisterActivity::class.java.name, nextStarted()?.component?.className)
        assertEquals(listOf("São Paulo", "Rio de Janeiro", "Minas Gerais"), UserPref.home?.states?.map { it.name })

        signUp("ana@example.com", withPet = true)
        launch(SplashActivity::class.java)
        assertEquals(MainActivity::class.java.name, nextStarted()?.component?.className)

        // This later sign-up, without a pet, is the session the next splash launch routes by.
        signUp("bia@example.com", withPet = false)
        launch(SplashActivity::class.java)
        assertEquals(RegisterPetActivity::class.java.name, nextStarted()?.component?.className)
    }

    /** A first start whose GET home fails before the fade ends still leaves the splash; the form opens without home. */
    @Test
    fun failedHomeStillLeavesTheSplash() {
        offline {
            launch(SplashActivity::class.java)
            assertEquals(RegisterActivity::class.java.name, nextStarted()?.component?.className)
        }
        assertNull(UserPref.home)
        // With no home cached, the state spinner holds a single entry.
        assertEquals(1, launch(RegisterActivity::class.java).findViewById<Spinner>(R.id.snState).adapter.count)
    }
}

/*
 * One test: a pet added on the server after sign-up shows in the pets list beside Rex, and the
 * list's add action opens pet registration with canGoBack set.
 */
package gartetor.com.br.kotlinbaseapp

import gartetor.com.br.kotlinbaseapp.main.MainActivity
import gartetor.com.br.kotlinbaseapp.models.Pet
import gartetor.com.br.kotlinbaseapp.petslist.PetsListActivity
import gartetor.com.br.kotlinbaseapp.registerpet.RegisterPetActivity

import kotlinx.android.synthetic.main.activity_pets_list.*

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PetsListTest : AppTestBase() {

    @Test
    fun listsServerPetsAndAddOpensRegisterWithBack() {
        val user = signUp()
        // Added after the session was stored: only GET pets can bring it.
        api.registerPet(Pet(guardian_id = user.id, name = "Luna", breed_id = 6, birth = "2025-04-02")).blockingGet()
        val main = launch(MainActivity::class.java)
        // Reading nextStartedActivity removes each queued intent, so this drains whatever
        // MainActivity started on launch. The next nextStarted() then returns the menu's intent.
        while (shadowOf(app).nextStartedActivity != null) { }
        shadowOf(main).clickMenuItem(R.id.pets)
        val opened = nextStarted()!!
        assertEquals(PetsListActivity::class.java.name, opened.component?.className)
        // The list is launched with the exact intent main produced, so any extras it carries reach
        // the activity.
        val list = launch(PetsListActivity::class.java, opened)
        assertTrue(settleUntil { shows(list.recycler, "Rex") && shows(list.recycler, "Luna") })
        shadowOf(list).clickMenuItem(R.id.add)
        val add = nextStarted()!!
        assertEquals(RegisterPetActivity::class.java.name, add.component?.className)
        // canGoBack true is expected, so registration opened from the list can simply close rather
        // than route elsewhere.
        assertTrue(add.getBooleanExtra("canGoBack", false))
    }
}

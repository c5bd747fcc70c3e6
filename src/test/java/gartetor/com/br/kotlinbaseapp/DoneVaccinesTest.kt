package gartetor.com.br.kotlinbaseapp

import gartetor.com.br.kotlinbaseapp.donevaccines.DoneVaccinesActivity
import gartetor.com.br.kotlinbaseapp.main.DoneVaccinesFragment
import gartetor.com.br.kotlinbaseapp.main.MainActivity
import gartetor.com.br.kotlinbaseapp.models.Pet
import gartetor.com.br.kotlinbaseapp.models.Schedule
import gartetor.com.br.kotlinbaseapp.models.ServiceItem
import gartetor.com.br.kotlinbaseapp.models.Timeline
import gartetor.com.br.kotlinbaseapp.models.Vaccine
import gartetor.com.br.kotlinbaseapp.models.VaccineItem
import gartetor.com.br.kotlinbaseapp.models.Vet
import gartetor.com.br.kotlinbaseapp.utils.UserPref

import android.view.View

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A tall screen, so every row of a list is laid out. */
@Config(qualifiers = "h2000dp")
class DoneVaccinesTest : AppTestBase() {

    @Test
    fun mainMenuOpensTheDoneVaccinesAndOrdersOfAnAdoptedPet() {
        // No pet of her own, so the adopted one registered next is the only pet on the lists.
        val user = signUp(withPet = false)
        api.registerPet(Pet(guardian_id = user.id, cupet = "CUPET001")).blockingGet()
        val main = launch(MainActivity::class.java)
        assertTrue(settleUntil { shows(main.window.decorView, "Thor") })

        shadowOf(main).clickMenuItem(R.id.vaccines)
        val next = nextStarted()!!
        assertEquals(DoneVaccinesActivity::class.java.name, next.component?.className)
        // Launched with the very intent the menu started, so its extras come along.
        val done = launch(DoneVaccinesActivity::class.java, next)
        val root = done.window.decorView
        assertTrue(settleUntil { shows(root, "Canivac 10") })
        for (text in listOf("Thor", "20/05/2021", "L2105A", "Rabivac C", "15/06/2021", "R2106C", "Microchip ISO 15 dígitos", "982000123456789"))
            assertTrue(text, shows(root, text))
        assertEquals(View.GONE, done.findViewById<View>(R.id.emptyLayout).visibility)
    }

    @Test
    fun doneListPutsVaccinesThenOrdersUnderEachPetSkipsPetsWithoutAndShowsTheVet() {
        val order = ServiceItem(service = Vaccine(name = "Microchipagem", labname = "Microchip"), done_at = "2024-03-06 10:00:00",
            batch = "B1", chip = "C9", appointment = Schedule(id = 7, user = Vet(name = "Dra. Ana", crmv = "SP-1")))
        // Written straight to the stored session with no backend call: Rex has a vaccine and an
        // order, Mia neither, Lua only an order.
        UserPref.timeline = Timeline(pets = arrayListOf(
            Pet(name = "Rex", orders = arrayListOf(order), done_vaccinations = arrayListOf(VaccineItem(done_at = "2024-03-05 10:00:00",
                vaccine = Vaccine(name = "V10", labname = "Canivac"), appointment = Schedule(user = Vet(name = "Dr. Leo"))))),
            Pet(name = "Mia", done_vaccinations = arrayListOf()),
            Pet(name = "Lua", orders = arrayListOf(ServiceItem(service = Vaccine(labname = "Banho"), done_at = "2024-04-01 09:00:00")))))
        val done = launch(DoneVaccinesActivity::class.java)
        val root = done.window.decorView
        assertTrue(settleUntil { shows(root, "Banho") })

        val rows = (done.supportFragmentManager.findFragmentById(R.id.content) as DoneVaccinesFragment).adapter!!.itemList
        // Headers carry the pet name, other rows their type (0 vaccine, 2 order) and lab name; Mia
        // gets no header, and under Rex the vaccine comes before the order.
        assertEquals(listOf("[Rex]", "0:Canivac", "2:Microchip", "[Lua]", "2:Banho"),
            rows.map { if (it.type == VaccineItem.TYPE_HEADER) "[${it.headerName}]" else "${it.type}:${it.vaccine?.labname}" })
        assertEquals(listOf(order.done_at, order.batch, order.chip, order.appointment), rows[2].run { listOf(done_at, batch, chip, appointment) })
        // Dates show as day/month/year, 2024-03-05 10:00:00 reading 05/03/2024; a vet with a CRMV
        // shows as name / CRMV, one without as the name alone.
        for (text in listOf("05/03/2024", "Dr. Leo", "06/03/2024", "Dra. Ana / CRMV SP-1", "B1", "C9", "01/04/2024"))
            assertTrue(text, shows(root, text))
        assertTrue(!shows(root, "Dr. Leo /") && !shows(root, "Mia"))
        assertEquals(View.GONE, done.findViewById<View>(R.id.emptyLayout).visibility)

        // A pet with no vaccines and an empty order list yields no rows, so the empty layout
        // shows; so does a timeline removed by setting null.
        UserPref.timeline = Timeline(pets = arrayListOf(Pet(name = "Mia", orders = arrayListOf())))
        assertEquals(View.VISIBLE, launch(DoneVaccinesActivity::class.java).findViewById<View>(R.id.emptyLayout).visibility)
        UserPref.timeline = null
        assertEquals(View.VISIBLE, launch(DoneVaccinesActivity::class.java).findViewById<View>(R.id.emptyLayout).visibility)
    }
}

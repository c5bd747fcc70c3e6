/*
 * Robolectric test that rows of the Main essentials tab and of DoneVaccinesActivity open
 * VaccineDetailActivity showing the name, pet, about text, icon and title of the row's kind.
 * openRow finds the row by its text, climbs to the RecyclerView's child, clicks it and launches
 * the recorded intent itself, because Robolectric only records started activities. The
 * done-services case swaps a hand-built timeline into UserPref. A last case launches the detail
 * directly for a vaccine whose pet has no puppy flag.
 */
package gartetor.com.br.kotlinbaseapp

import gartetor.com.br.kotlinbaseapp.donevaccines.DoneVaccinesActivity
import gartetor.com.br.kotlinbaseapp.main.MainActivity
import gartetor.com.br.kotlinbaseapp.models.Pet
import gartetor.com.br.kotlinbaseapp.models.ServiceItem
import gartetor.com.br.kotlinbaseapp.models.Timeline
import gartetor.com.br.kotlinbaseapp.models.Vaccine
import gartetor.com.br.kotlinbaseapp.models.VaccineItem
import gartetor.com.br.kotlinbaseapp.utils.UserPref
import gartetor.com.br.kotlinbaseapp.vaccinedetail.VaccineDetailActivity

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A tall screen, so the searched row is laid out.
 */
@Config(qualifiers = "h2000dp")
class VaccineDetailTest : AppTestBase() {

    /** Clicks the list row that shows [text] and opens the screen it starts, as that screen is started. */
    private fun Activity.openRow(text: String): VaccineDetailActivity {
        // Waits for the text to appear, since the list fills after the screen starts.
        assertTrue(settleUntil { shows(window.decorView, text) })
        // Depth-first search of the view tree for the first TextView whose text equals the given
        // one exactly.
        fun find(v: View): View? = when {
            v is TextView && v.text.toString() == text -> v
            v is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { find(v.getChildAt(it)) }.firstOrNull()
            else -> null
        }
        var row = find(window.decorView)!!
        // Climbs from the matching TextView to the item view directly under the RecyclerView,
        // which is the view the click is sent to.
        while (row.parent !is RecyclerView) row = row.parent as View
        row.performClick()
        return launch(VaccineDetailActivity::class.java, nextStarted()!!)
    }

    private fun VaccineDetailActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * createdFromResId tells which drawable resource the icon was loaded from.
     */
    private fun VaccineDetailActivity.icon() = shadowOf(findViewById<ImageView>(R.id.img).drawable).createdFromResId

    @Test
    fun aRowOfMainOrDoneOpensTheDetailWithNamePetAboutAndTheIconOfItsType() {
        signUp()
        val main = launch(MainActivity::class.java)
        // The essentials tab is selected so that the Polivalente V10 row is listed.
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_essentials
        val vaccine = main.openRow("Polivalente V10")
        assertEquals(listOf("Polivalente V10", "Rex"), listOf(vaccine.text(R.id.name), vaccine.text(R.id.petName)))
        assertTrue(vaccine.text(R.id.about).startsWith("Protege contra cinomose"))
        assertEquals(R.drawable.ic_vacinasrealizadas, vaccine.icon())
        assertEquals("Vacina", vaccine.supportActionBar?.title)

        // A hand-built timeline with one done order. The list shows the service by its labname
        // (Microchip), while the detail shows its name (Microchipagem).
        UserPref.timeline = Timeline(pets = arrayListOf(Pet(name = "Rex", orders = arrayListOf(ServiceItem(
            service = Vaccine(name = "Microchipagem", labname = "Microchip", about = "Implante do microchip"), done_at = "2024-03-06 10:00:00")))))
        val service = launch(DoneVaccinesActivity::class.java).openRow("Microchip")
        assertEquals(listOf("Microchipagem", "Implante do microchip"), listOf(service.text(R.id.name), service.text(R.id.about)))
        assertEquals(R.drawable.ic_servicosrealizados, service.icon())
        assertEquals("Serviço", service.supportActionBar?.title)

        // A dated vaccine whose pet carries no puppy flag opens as well.
        val noFlag = launch(VaccineDetailActivity::class.java, Intent(app, VaccineDetailActivity::class.java).putExtra("vaccine",
            VaccineItem(available_at = "2026-05-01 10:00:00", pet = Pet(name = "Rex", puppy = null), vaccine = Vaccine(name = "Giárdia"))))
        // The detail opens without a puppy flag and still shows the vaccine and pet names.
        assertEquals(listOf("Giárdia", "Rex"), listOf(noFlag.text(R.id.name), noFlag.text(R.id.petName)))
    }
}

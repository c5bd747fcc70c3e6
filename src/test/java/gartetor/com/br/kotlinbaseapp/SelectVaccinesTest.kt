package gartetor.com.br.kotlinbaseapp

import gartetor.com.br.kotlinbaseapp.models.Pet
import gartetor.com.br.kotlinbaseapp.models.User
import gartetor.com.br.kotlinbaseapp.models.Vaccine
import gartetor.com.br.kotlinbaseapp.models.VaccineItem
import gartetor.com.br.kotlinbaseapp.schedule.ScheduleActivity
import gartetor.com.br.kotlinbaseapp.selectvaccines.ORDER_BY_COMPLEMENTARY
import gartetor.com.br.kotlinbaseapp.selectvaccines.ORDER_BY_ESSENCIALS
import gartetor.com.br.kotlinbaseapp.selectvaccines.ORDER_BY_SERVICES
import gartetor.com.br.kotlinbaseapp.selectvaccines.SelectVaccinesActivity
import gartetor.com.br.kotlinbaseapp.utils.UserPref

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

import java.text.NumberFormat

/** A tall screen, so every row of the longest list is laid out. */
@Config(qualifiers = "w360dp-h2000dp")
class SelectVaccinesTest : AppTestBase() {

    /**
     * Expected strings go through the same currency formatter as the screen, so the assertions
     * hold in any default locale.
     */
    private val money = NumberFormat.getCurrencyInstance()

    /** Signs up (Rex, a puppy dog, in São Paulo: fee 30) and stores the timeline as Main does on resume. */
    private fun session(email: String = "ana@example.com"): User {
        val user = signUp(email)
        UserPref.timeline = api.getTimeline(user.id.toString()).blockingGet()
        return user
    }

    /** The screen as a Main tab's request button opens it. */
    private fun open(order: String): SelectVaccinesActivity {
        // Only items with can_request true are passed, so done or booked vaccinations never reach
        // the screen.
        val plan = UserPref.timeline?.plan.orEmpty().filter { it.can_request == true }
        val intent = Intent(app, SelectVaccinesActivity::class.java)
            .putParcelableArrayListExtra("vaccines", ArrayList(plan)).putExtra("order", order)
        return launch(SelectVaccinesActivity::class.java, intent).also { settle() }
    }

    private fun total(a: SelectVaccinesActivity) = a.findViewById<TextView>(R.id.totalValue).text.toString()
    private fun fee(a: SelectVaccinesActivity) = a.findViewById<TextView>(R.id.feeValue).text.toString()

    /** E essential vaccine, C complementary vaccine, S service, H header, A show all; lower case when selected. */
    private fun kinds(a: SelectVaccinesActivity) = a.adapter!!.itemList.joinToString("") {
        // Any type not listed falls to the else branch, where a regular item counts as essential
        // (E) only when its vaccine is checked.
        val k = when (it.type) {
            VaccineItem.TYPE_HEADER -> "H"
            VaccineItem.TYPE_SHOW_ALL -> "A"
            VaccineItem.TYPE_SERVICE -> "S"
            else -> if (it.vaccine?.checked == true) "E" else "C"
        }
        // A selected row's letter is lower-cased, so "HeeA" reads as a header, two ticked
        // essentials and the show-all row.
        if (it.vaccine?.selected == true) k.lowercase() else k
    }

    @Test
    fun essentialsAreListedPricedAndGoOnToSchedule() {
        session()
        val a = open(ORDER_BY_ESSENCIALS)
        val decor = a.window.decorView
        assertTrue(shows(decor, "Rex") && shows(decor, "Polivalente V10") && shows(decor, "Antirrábica"))
        assertTrue(shows(decor, "Mostrar todos"))
        // The essentials open already ticked, so the total is 90 + 60 for the two vaccines plus
        // the 30 city fee, 180 in all.
        assertEquals(money.format(90.0 + 60.0 + 30.0), total(a))
        assertEquals(money.format(30.0), fee(a))

        a.findViewById<View>(R.id.confirmBtn).performClick()
        val next = nextStarted()!!
        assertEquals(ScheduleActivity::class.java.name, next.component?.className)
        assertEquals(ORDER_BY_ESSENCIALS, next.getStringExtra("order"))
        val chosen = next.getParcelableArrayListExtra<VaccineItem>("vaccines")!!
        assertEquals(listOf("Polivalente V10", "Antirrábica"), chosen.map { it.vaccine?.name })
        // Header and show-all rows never reach the next screen; only regular items with ids do.
        assertTrue(chosen.all { it.id != null && it.type == VaccineItem.TYPE_REGULAR })
    }

    @Test
    fun eachOrderListsItsRowsAndShowAllListsEverything() {
        session()
        // Rex has essentials V10 and Antirrábica, complementaries Gripe, Giárdia, Leishmaniose,
        // and services Microchipagem, Consulta, Vermifugação canina.
        val expected = mapOf(
            ORDER_BY_ESSENCIALS to ("HeeA" to "HeeCCCSSS"),
            ORDER_BY_COMPLEMENTARY to ("HCCCA" to "HCCCEESSS"),
            ORDER_BY_SERVICES to ("HSSSA" to "HSSSEECCC"))
        // Each entry pairs the first list with the list after show all. For essentials, "HeeA"
        // becomes "HeeCCCSSS": the ticks are kept, the other kinds follow, and the show-all row is
        // gone.
        for ((order, lists) in expected) {
            val a = open(order)
            assertEquals(order, lists.first, kinds(a))
            // The show-all row is the recycler's last child, which the tall screen keeps laid out.
            val showAll = a.findViewById<RecyclerView>(R.id.recycler).let { r -> r.getChildAt(r.childCount - 1) }
            assertTrue(shows(showAll, "Mostrar todos"))
            showAll.performClick()
            settle()
            assertEquals(order, lists.second, kinds(a))
            // After the list is rebuilt, the first row is still the header, and it carries the
            // pet's name.
            assertTrue(a.adapter!!.itemList.first().headerName == "Rex")
        }
    }

    /** Show all sorts each order's rows by kind and keeps the given order within a kind, whatever order they come in. */
    @Test
    fun showAllSortsRowsByKindKeepingTheirOrder() {
        session()
        fun vaccine(name: String, essential: Boolean) =
            VaccineItem(can_request = true, vaccine = Vaccine(name = name, checked = essential), pet = Pet(id = 1))
        // Essentials and complementaries are interleaved here on purpose, so only a stable sort by
        // kind can give the expected order.
        val pet = Pet(id = 1, name = "Rex", current_vaccinations = arrayListOf(vaccine("c1", false), vaccine("e1", true),
            vaccine("c2", false), vaccine("e2", true)), can_services = arrayListOf(Vaccine(name = "s1"), Vaccine(name = "s2")))
        val expected = mapOf(
            ORDER_BY_ESSENCIALS to "e1 e2 c1 c2 s1 s2",
            ORDER_BY_COMPLEMENTARY to "c1 c2 e1 e2 s1 s2",
            ORDER_BY_SERVICES to "s1 s2 e1 e2 c1 c2")
        for ((order, names) in expected) {
            // handleList is called directly with showAll = true, and drop(1) removes the leading
            // header row.
            val rows = open(order).handleList(arrayListOf(pet), showAll = true).drop(1)
            assertEquals(order, names, rows.joinToString(" ") { it.vaccine?.name.orEmpty() })
        }
    }

    @Test
    fun totalFollowsTheChecksAndNothingCheckedIsRefused() {
        session()
        val a = open(ORDER_BY_COMPLEMENTARY)
        // The complementary order starts with nothing ticked, so the total is only the 30 fee.
        assertEquals(money.format(30.0), total(a))
        a.findViewById<View>(R.id.confirmBtn).performClick()
        // Confirming with nothing ticked shows a message and starts no activity.
        assertTrue(settleUntil { shows(a.window.decorView, "Selecione pelo menos uma opção") })
        assertNull(shadowOf(app).nextStartedActivity)

        row(a, "Gripe canina").performClick()
        row(a, "Giárdia").performClick()
        // Gripe canina 85 plus Giárdia 80 plus the 30 fee gives 195. Unticking Gripe on the next
        // line leaves 80 + 30 = 110.
        assertEquals(money.format(85.0 + 80.0 + 30.0), total(a))
        row(a, "Gripe canina").performClick()
        assertEquals(money.format(80.0 + 30.0), total(a))
        // The fee does not depend on what is ticked.
        assertEquals(money.format(30.0), fee(a))
        a.findViewById<View>(R.id.confirmBtn).performClick()
        val chosen = nextStarted()!!.getParcelableArrayListExtra<VaccineItem>("vaccines")!!
        // Only the rows still ticked are handed on.
        assertEquals(listOf("Giárdia"), chosen.map { it.vaccine?.name })
    }

    @Test
    fun noChargeUserSeesZeroPricesAndFee() {
        val user = session("cortesia@example.com")
        // The backend registers this address as no_charge, and the test checks that before relying
        // on it.
        assertTrue(user.no_charge == true)
        val a = open(ORDER_BY_ESSENCIALS)
        val zero = money.format(0.0)
        assertEquals(zero, total(a))
        assertEquals(zero, fee(a))
        // The zero applies to each row's price as well, not only to the total and the fee.
        assertEquals(zero, row(a, "Polivalente V10").findViewById<TextView>(R.id.price).text.toString())
    }
}

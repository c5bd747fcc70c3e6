package gartetor.com.br.kotlinbaseapp

import gartetor.com.br.kotlinbaseapp.creditcard.CreditCardActivity
import gartetor.com.br.kotlinbaseapp.models.Pet
import gartetor.com.br.kotlinbaseapp.models.User
import gartetor.com.br.kotlinbaseapp.models.VaccineItem
import gartetor.com.br.kotlinbaseapp.schedule.ScheduleActivity
import gartetor.com.br.kotlinbaseapp.selectvaccines.ORDER_BY_ESSENCIALS
import gartetor.com.br.kotlinbaseapp.utils.UserPref

import android.content.Intent
import android.view.View
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

import java.text.SimpleDateFormat

/** A tall screen, so every vet row of a day is laid out. */
@Config(qualifiers = "w360dp-h2000dp")
class ScheduleTest : AppTestBase() {

    /** Rex's essential vaccines (V10 90, Antirrábica 60) and a Microchipagem (70), as the selection screen hands them on. */
    private fun chosen(user: User): ArrayList<VaccineItem> {
        // The timeline is fetched synchronously with blockingGet, so the plan and the pets are
        // known before the screen opens.
        val timeline = api.getTimeline(user.id.toString()).blockingGet()
        val pet = timeline.pets!!.first()
        // The service is picked by name, and first throws if the pet is not offered a
        // Microchipagem.
        val service = pet.can_services!!.first { it.name == "Microchipagem" }
        // Only checked (essential) plan items are kept, and each is copied with selected = true.
        // The service follows as a TYPE_SERVICE item that carries only the pet id. Vaccines come
        // first, which is the order the vaccines extra is compared in later.
        return ArrayList(timeline.plan!!.filter { it.vaccine?.checked == true }.map { it.copy(vaccine = it.vaccine?.copy(selected = true)) } +
            VaccineItem(pet = Pet(id = pet.id), vaccine = service.copy(selected = true), type = VaccineItem.TYPE_SERVICE))
    }

    private fun open(items: ArrayList<VaccineItem>): ScheduleActivity {
        val intent = Intent(app, ScheduleActivity::class.java)
            .putParcelableArrayListExtra("vaccines", items).putExtra("order", ORDER_BY_ESSENCIALS)
        val a = launch(ScheduleActivity::class.java, intent)
        // Both conditions are needed: the date spinner is filled before the slot list. If neither
        // fills in time, settleUntil yields false and the assertion fails.
        assertTrue(settleUntil { a.findViewById<Spinner>(R.id.dateSpinner).adapter.count > 0 && a.adapter!!.itemCount > 0 })
        settle()
        return a
    }

    @Test
    fun noChargeUserBooksTheSlotOfTheChosenDate() {
        val user = signUp("cortesia@example.com")
        val items = chosen(user)
        val a = open(items)
        val spinner = a.findViewById<Spinner>(R.id.dateSpinner)
        // One spinner entry per day that has free slots.
        assertEquals(7, spinner.adapter.count)

        spinner.setSelection(1)
        // Turns the spinner label from dd/MM/yyyy into the yyyy-MM-dd prefix that each slot's
        // begin string starts with.
        val day = SimpleDateFormat("yyyy-MM-dd").format(SimpleDateFormat("dd/MM/yyyy").parse(spinner.adapter.getItem(1) as String)!!)
        // Choosing a date reloads the slot list, so the test waits until every row belongs to the
        // chosen day.
        assertTrue(settleUntil { a.adapter!!.itemList.all { it.begin!!.startsWith(day) } })
        settle()
        // On this tall screen, all nine slots of the day are in the adapter at once.
        assertEquals(9, a.adapter!!.itemCount)
        assertTrue(shows(a.window.decorView, "Dr. Bruno Lima") && shows(a.window.decorView, "11:00"))

        // The slot is taken from the adapter before the click, so its id can be matched against
        // the booking the backend stores.
        val slot = a.adapter!!.itemList.first { it.user?.name == "Dr. Bruno Lima" && it.begin!!.endsWith("11:00:00") }
        row(a, "11:00").performClick()
        a.findViewById<View>(R.id.confirmBtn).performClick()
        assertTrue(settleUntil { ShadowDialog.getLatestDialog()?.let { shows(it.window!!.decorView, "Solicitação confirmada!") } == true })

        // backend.guardian answers like GET guardians/{id}, whose schedule is the guardian's
        // latest booked slot.
        assertEquals(slot.id, backend.guardian(user.id!!)!!.schedule?.id)
        val pet = api.getTimeline(user.id.toString()).blockingGet().pets!!.first()
        // Only the vaccinations tied to the slot are kept, and they must be the two essentials in
        // order. The service is booked as an order, not a vaccination.
        assertEquals(listOf("Polivalente V10", "Antirrábica"),
            pet.current_vaccinations!!.filter { it.appointment?.id == slot.id }.map { it.vaccine?.name })
        // The backend marks a service requested while an undone order for it exists.
        assertTrue(pet.can_services!!.first { it.name == "Microchipagem" }.requested == true)
    }

    @Test
    fun payingUserPicksASlotThenGoesToTheCard() {
        val user = signUp()
        val items = chosen(user)
        val a = open(items)
        a.findViewById<View>(R.id.confirmBtn).performClick()
        // Confirming with no slot chosen only shows a prompt, and no activity is started.
        assertTrue(settleUntil { shows(a.window.decorView, "Selecione um horário") })
        assertNull(shadowOf(app).nextStartedActivity)

        // Adapter index 2 matches child 2 because the tall screen lays the list out from its first
        // row.
        val slot = a.adapter!!.itemList[2]
        a.findViewById<RecyclerView>(R.id.recycler).getChildAt(2).performClick()
        a.findViewById<View>(R.id.confirmBtn).performClick()
        val next = nextStarted()!!
        assertEquals(CreditCardActivity::class.java.name, next.component?.className)
        assertEquals(slot.id, next.getIntExtra("appointment_id", -1))
        assertEquals(ORDER_BY_ESSENCIALS, next.getStringExtra("order"))
        assertEquals(items.map { it.vaccine?.name }, next.getParcelableArrayListExtra<VaccineItem>("vaccines")!!.map { it.vaccine?.name })
        // A paying user's slot is not booked at this step, so the guardian still has no schedule.
        assertNull(backend.guardian(user.id!!)!!.schedule)
    }

    @Test
    fun pricesSplitVaccinesAndServicesAndAddTheCityFee() {
        val user = signUp()
        val a = open(chosen(user))
        assertEquals(90.0 + 60.0, a.getVaccinePrice(), 0.001)
        assertEquals(70.0, a.getServicesPrice(), 0.001)
        assertEquals(90.0 + 60.0 + 70.0 + 30.0, a.getTotalPrice(), 0.001)

        // getTotalPrice reads the fee from UserPref.activeUser when it is called, so clearing
        // city_fee drops the 30 from the total.
        UserPref.activeUser = user.copy(city_fee = null)
        assertEquals(90.0 + 60.0 + 70.0, a.getTotalPrice(), 0.001)
    }
}

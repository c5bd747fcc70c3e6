/*
 * Robolectric tests of the main screen: its three bottom tabs, their lists grouped under pet
 * headers, a booked visit, pull to refresh, the empty message, and the row adapter. The request
 * button is covered end to end: when the profile is incomplete it goes through the profile screen
 * first, and each tab then opens the vaccine selection with its own order. The contact buttons are
 * also covered: WhatsApp or its store page from the bar, and e-mail from each tab. Server data is
 * seeded through api before MainActivity is launched, and the helpers below drive the tabs and
 * read views from the fragment currently shown.
 */
package gartetor.com.br.kotlinbaseapp

import gartetor.com.br.kotlinbaseapp.main.MainActivity
import gartetor.com.br.kotlinbaseapp.main.MyAdapter
import gartetor.com.br.kotlinbaseapp.main.OtherVaccinesFragment
import gartetor.com.br.kotlinbaseapp.main.ServicesFragment
import gartetor.com.br.kotlinbaseapp.main.ToDoVaccinesFragment
import gartetor.com.br.kotlinbaseapp.models.BookedAppointmentRequest
import gartetor.com.br.kotlinbaseapp.models.Pet
import gartetor.com.br.kotlinbaseapp.models.User
import gartetor.com.br.kotlinbaseapp.models.Vaccine
import gartetor.com.br.kotlinbaseapp.models.VaccineItem
import gartetor.com.br.kotlinbaseapp.register.RegisterActivity
import gartetor.com.br.kotlinbaseapp.selectvaccines.ORDER_BY_COMPLEMENTARY
import gartetor.com.br.kotlinbaseapp.selectvaccines.ORDER_BY_ESSENCIALS
import gartetor.com.br.kotlinbaseapp.selectvaccines.ORDER_BY_SERVICES
import gartetor.com.br.kotlinbaseapp.selectvaccines.SelectVaccinesActivity
import gartetor.com.br.kotlinbaseapp.utils.UserPref

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import java.text.SimpleDateFormat

/** A tall screen, so every row of a list is laid out. */
@Config(qualifiers = "h2000dp")
class MainTest : AppTestBase() {

    /**
     * Setting selectedItemId fires the navigation listener as a tap would; settle() lets the
     * fragment swap finish before inTab reads from it.
     */
    private fun MainActivity.tab(id: Int) {
        findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = id
        settle()
    }

    /**
     * Looks only inside whichever fragment currently fills R.id.content; the !! and requireView()
     * fail fast if no fragment is attached or its view is not yet created.
     */
    private fun MainActivity.inTab(id: Int): View =
        supportFragmentManager.findFragmentById(R.id.content)!!.requireView().findViewById(id)

    /** What a pull on the list does: the listener MainActivity gave the SwipeRefreshLayout. */
    private fun MainActivity.pullToRefresh() {
        // Calling onRefresh() directly skips the drag gesture and its animation but runs the same
        // listener the screen installed.
        val layout = findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // SwipeRefreshLayout has no getter for its listener, so the private field is read by
        // reflection; if that field is renamed, getDeclaredField throws NoSuchFieldException.
        val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (field.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /**
     * A header becomes "[name]" and any other row becomes "pet:vaccine"; nulls print as "null", so
     * a header with no name gives "[null]".
     */
    private fun rows(list: List<VaccineItem>) =
        list.map { if (it.type == VaccineItem.TYPE_HEADER) "[${it.headerName}]" else "${it.pet?.name}:${it.vaccine?.name}" }

    @Test
    fun mainShowsEachTabUnderPetHeadersWithScheduleRefreshAndEmptyMessage() {
        // The Gripe canina entry is booked on the first free slot, so the services tab has a
        // scheduled visit to show.
        val user = signUp()
        val gripe = api.getTimeline(user.id.toString()).blockingGet().plan!!.first { it.vaccine?.name == "Gripe canina" }
        val slot = api.getAppointments(user.id.toString()).blockingGet()[0].appointment!![0]
        api.bookAppointment(slot.id.toString(), BookedAppointmentRequest(guardian_id = user.id, vaccinations = arrayListOf(gripe.id!!)))
            .blockingGet()

        // Wait on both texts, because the tab content arrives through asynchronous calls after
        // launch.
        val main = launch(MainActivity::class.java)
        val root = main.window.decorView
        assertTrue(settleUntil { shows(root, "Microchipagem") && shows(root, "Visita agendada") })
        assertTrue(shows(root, "Rex") && shows(root, "Vermifugação canina") && !shows(root, "Polivalente V10"))
        // The slot time is parsed as "yyyy-MM-dd HH:mm:ss" and is expected on screen as separate
        // date and time, e.g. "2026-12-20 09:00:00" shows "20/12/2026" and "09:00". Both formats
        // use the default zone, so they agree.
        val begin = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(slot.begin!!)
        assertTrue(shows(root, SimpleDateFormat("dd/MM/yyyy").format(begin)) && shows(root, SimpleDateFormat("HH:mm").format(begin)))
        assertEquals(View.VISIBLE, main.inTab(R.id.requestBtn).visibility)

        main.tab(R.id.navigation_essentials)
        assertTrue(settleUntil { shows(root, "Polivalente V10") } && shows(root, "Antirrábica") && !shows(root, "Giárdia"))
        assertEquals("Vacinas essenciais", main.supportActionBar?.title)
        main.tab(R.id.navigation_complementary)
        // The test expects the booked Gripe canina to appear on the complementary tab marked as
        // requested.
        assertTrue(settleUntil { shows(root, "Giárdia") } && shows(root, "Solicitado") && !shows(root, "Antirrábica"))

        // Mia is added after the screen has loaded, so she can only appear if the pull makes the
        // screen fetch again from the server.
        api.registerPet(Pet(guardian_id = user.id, name = "Mia", breed_id = 7, birth = "2026-01-10", weight = "3", gender = "F"))
            .blockingGet()
        main.pullToRefresh()
        assertTrue(settleUntil { shows(root, "Mia") && shows(root, "Leucemia felina (FeLV)") })

        // This second guardian has no pet, so every list is empty. Waiting for userResponse makes
        // sure the button's visibility is read after the user has loaded, not before.
        signUp("bia@example.com", withPet = false)
        val empty = launch(MainActivity::class.java)
        assertTrue(settleUntil { shows(empty.window.decorView, "Não há serviços para fazer.") && empty.mainViewModel.userResponse.value != null })
        assertEquals(View.GONE, empty.inTab(R.id.requestBtn).visibility)
    }

    /**
     * The selection must get the tab's order and the five requestable vaccines of the seeded Rex,
     * with every item marked can_request.
     */
    private fun assertSelection(intent: Intent?, order: String) {
        assertEquals(SelectVaccinesActivity::class.java.name, intent?.component?.className)
        assertEquals(order, intent!!.getStringExtra("order"))
        val vaccines = intent.getParcelableArrayListExtra<VaccineItem>("vaccines")!!
        assertTrue(vaccines.size == 5 && vaccines.all { it.can_request == true && it.pet?.name == "Rex" })
    }

    @Test
    fun requestAsksForAFullProfileFirstThenOpensTheSelectionInTheTabsOrder() {
        val user = signUp()
        // A blank phone makes the profile incomplete, so the first request click shows a dialog
        // instead of opening the selection.
        api.editGuardian(user.id.toString(), User(phone = "")).blockingGet()
        val main = launch(MainActivity::class.java)
        assertTrue(settleUntil { main.mainViewModel.userResponse.value?.phone == "" })

        main.inTab(R.id.requestBtn).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Complete seu perfil", shadowOf(dialog).title)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val toProfile = nextStarted()!!
        assertEquals(RegisterActivity::class.java.name, toProfile.component?.className)
        // Robolectric records started intents without running them, so the profile activity is
        // built from the captured intent.
        val profile = Robolectric.buildActivity(RegisterActivity::class.java, toProfile).setup().get()
        settle()
        profile.findViewById<EditText>(R.id.phoneEdt).setText("11987654321")
        shadowOf(profile).clickMenuItem(R.id.save)
        assertTrue(settleUntil { profile.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(profile).resultCode)
        // Handing RESULT_OK back to main stands in for onActivityResult; the selection is expected
        // to open right after, in the services tab's order.
        shadowOf(main).receiveResult(toProfile, Activity.RESULT_OK, null)
        assertSelection(nextStarted(), ORDER_BY_SERVICES)

        // Once the profile is complete, each tab's button opens the selection directly, with the
        // order of the tab in front.
        main.tab(R.id.navigation_essentials)
        main.inTab(R.id.requestBtn).performClick()
        assertSelection(nextStarted(), ORDER_BY_ESSENCIALS)
        main.tab(R.id.navigation_complementary)
        main.inTab(R.id.requestBtn).performClick()
        assertSelection(nextStarted(), ORDER_BY_COMPLEMENTARY)
    }

    @Test
    fun contactOpensWhatsappOrItsStorePageAndTheTabsWriteAnEmail() {
        signUp()
        val main = launch(MainActivity::class.java)
        settle()
        // Each tab fragment holds its own contactBtn as well, so searching the bar's direct
        // children picks the one beside the navigation.
        val bar = main.findViewById<View>(R.id.navigation).parent as ViewGroup
        val contact = (0 until bar.childCount).map { bar.getChildAt(it) }.first { it.id == R.id.contactBtn }
        contact.performClick()
        // With no WhatsApp installed, the click falls back to the store page.
        assertEquals("market://details?id=com.whatsapp", nextStarted()?.dataString)

        // Registering a fake com.whatsapp package makes the next click open a chat in that app
        // instead. The phone and text query parameters come from UserPref.home.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.whatsapp"
            applicationInfo = ApplicationInfo().apply { packageName = "com.whatsapp" }
        })
        contact.performClick()
        val chat = nextStarted()!!
        assertEquals("com.whatsapp", chat.`package`)
        assertEquals(UserPref.home?.whatsapp, chat.data?.getQueryParameter("phone"))
        assertEquals(UserPref.home?.whatsapp_msg, chat.data?.getQueryParameter("text"))

        // In every tab, the fragment's own contact button writes an e-mail: SENDTO on "mailto:"
        // with exactly one recipient.
        for (tab in listOf(R.id.navigation_services, R.id.navigation_essentials, R.id.navigation_complementary)) {
            main.tab(tab)
            assertTrue(shows(main.inTab(R.id.contactBtn).parent as View, "Contato"))
            main.inTab(R.id.contactBtn).performClick()
            val mail = nextStarted()!!
            assertEquals(Intent.ACTION_SENDTO, mail.action)
            assertEquals("mailto:", mail.dataString)
            assertEquals(1, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)?.size)
        }
    }

    @Test
    fun tabsGroupTheirItemsUnderPetHeadersInFirstSeenOrder() {
        // A null pet or vaccine name leaves that part of the item null; checked is a nullable
        // Boolean, so null is a third case.
        fun item(pet: String?, name: String?, checked: Boolean?) =
            VaccineItem(pet = pet?.let { Pet(name = it) }, vaccine = name?.let { Vaccine(name = it, checked = checked) })
        val plan = arrayListOf(item("Rex", "V10", true), item("Mia", "Gripe", false), item("Rex", "Giardia", null),
            item("Rex", null, null), item("Mia", "Raiva", true), item(null, "FeLV", true))

        // The to-do tab keeps only items with checked == true; the other tab keeps false, null,
        // and items with no vaccine. Pets are ordered as first met among the kept items: Rex leads
        // the to-do list with V10, Mia leads the other with Gripe. A pet-less item gets a "[null]"
        // header.
        assertEquals(listOf("[Rex]", "Rex:V10", "[Mia]", "Mia:Raiva", "[null]", "null:FeLV"),
            rows(ToDoVaccinesFragment().handleList(plan)))
        assertEquals(listOf("[Mia]", "Mia:Gripe", "[Rex]", "Rex:Giardia", "Rex:null"),
            rows(OtherVaccinesFragment().handleList(plan)))
        assertTrue(ToDoVaccinesFragment().handleList(null).isEmpty() && OtherVaccinesFragment().handleList(null).isEmpty())

        // Only pets with at least one service get a header: Mia's empty list and Bob's null list
        // give none. Each service becomes a TYPE_SERVICE row.
        val pets = arrayListOf(Pet(id = 1, name = "Rex", breed_id = 2, can_services = arrayListOf(Vaccine(name = "Chip"), Vaccine(name = "Banho"))),
            Pet(id = 2, name = "Mia", can_services = arrayListOf()), Pet(id = 3, name = "Bob"),
            Pet(id = 4, name = "Lua", can_services = arrayListOf(Vaccine(name = "Consulta"))))
        val services = ServicesFragment().handleList(pets)
        assertEquals(listOf("[Rex]", "Rex:Chip", "Rex:Banho", "[Lua]", "Lua:Consulta"), rows(services))
        assertTrue(services.filter { it.type != VaccineItem.TYPE_HEADER }.all { it.type == VaccineItem.TYPE_SERVICE })
        // The row's pet is expected to equal one built from id and name alone, so it does not
        // carry the source pet's breed_id or services.
        assertEquals(Pet(id = 1, name = "Rex"), services[1].pet)
        assertTrue(ServicesFragment().handleList(null).isEmpty())
    }

    /** A row whose date was hidden shows it again when its holder is reused for a dated item (no puppy flag given). */
    @Test
    fun reusedRowShowsTheDateOfItsNewItem() {
        // The first item has no available_at and cannot be requested, so its date is hidden. The
        // second is dated, and its pet's puppy flag is null.
        val adapter = MyAdapter(app, arrayListOf(
            VaccineItem(pet = Pet(name = "Rex"), vaccine = Vaccine(name = "Giárdia"), can_request = false),
            VaccineItem(pet = Pet(name = "Rex", puppy = null), vaccine = Vaccine(name = "V10", checked = true), can_request = true,
                available_at = "2026-05-01 10:00:00")))
        // The FrameLayout only serves as the parent for inflating the row; one holder is bound
        // twice to mimic RecyclerView reusing it.
        val holder = adapter.onCreateViewHolder(FrameLayout(app), VaccineItem.TYPE_REGULAR)
        val date = holder.itemView.findViewById<TextView>(R.id.date)
        adapter.onBindViewHolder(holder, 0)
        assertEquals(View.GONE, date.visibility)
        // Rebinding must set the date visible again, not just its text; "2026-05-01 10:00:00"
        // shows as "01/05/2026".
        adapter.onBindViewHolder(holder, 1)
        assertEquals("01/05/2026", date.text.toString())
        assertEquals(View.VISIBLE, date.visibility)
    }
}

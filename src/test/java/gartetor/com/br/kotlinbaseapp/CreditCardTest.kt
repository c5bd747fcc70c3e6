package gartetor.com.br.kotlinbaseapp

import gartetor.com.br.kotlinbaseapp.creditcard.CreditCardActivity
import gartetor.com.br.kotlinbaseapp.models.User
import gartetor.com.br.kotlinbaseapp.models.VaccineItem
import gartetor.com.br.kotlinbaseapp.selectvaccines.ORDER_BY_ESSENCIALS
import gartetor.com.br.kotlinbaseapp.utils.luhnTest

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

import java.text.NumberFormat
import java.util.Collections

class CreditCardTest : AppTestBase() {

    /**
     * The default locale's currency format, used for every expected amount so the asserts hold
     * whatever locale the run uses.
     */
    private val money = NumberFormat.getCurrencyInstance()

    /** Rex's essential vaccines (V10 90, Antirrábica 60) as the schedule screen hands them on. */
    private fun essentials(user: User) = ArrayList(api.getTimeline(user.id.toString()).blockingGet().plan!!
        .filter { it.vaccine?.checked == true }.map { it.copy(vaccine = it.vaccine?.copy(selected = true)) })

    private fun firstSlot(user: User) = api.getAppointments(user.id.toString()).blockingGet().first().appointment!!.first().id!!

    /**
     * Without items the intent carries neither vaccines nor appointment_id, which is enough for
     * tests that stop at form validation.
     */
    private fun open(items: ArrayList<VaccineItem>? = null, slot: Int = 0): CreditCardActivity {
        val intent = Intent(app, CreditCardActivity::class.java).putExtra("order", ORDER_BY_ESSENCIALS)
        if (items != null) intent.putParcelableArrayListExtra("vaccines", items).putExtra("appointment_id", slot)
        return launch(CreditCardActivity::class.java, intent)
    }

    /**
     * Terms are clicked only when asked; a click toggles the box, so filling one screen twice with
     * terms would clear it again.
     */
    private fun fill(a: CreditCardActivity, name: String, number: String = "", validity: String = "", cvv: String = "",
                     terms: Boolean = false) {
        a.findViewById<EditText>(R.id.nomeCartao).setText(name)
        a.findViewById<EditText>(R.id.cc).setText(number)
        a.findViewById<EditText>(R.id.validade).setText(validity)
        a.findViewById<EditText>(R.id.cvv).setText(cvv)
        if (terms) a.findViewById<CheckBox>(R.id.check).performClick()
    }

    private fun snack(a: CreditCardActivity): String? =
        a.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    /**
     * Fills data that passes every form check, with a card number that passes the Luhn test, and
     * submits.
     */
    private fun pay(a: CreditCardActivity) {
        fill(a, "Maria da Silva", "4111111111111111", "1230", "123", terms = true)
        a.findViewById<View>(R.id.nextBtn).performClick()
    }

    private val cardError = "Não foi possível cadastrar seu cartão. Verifique os dados e tente novamente"

    @Test
    fun unpaidChargeShowsTheCardErrorAndPaidOneBooks() {
        val user = signUp()
        val slot = firstSlot(user)
        val a = open(essentials(user), slot)
        val months = a.findViewById<Spinner>(R.id.monthsSpinner)
        // Three installment choices; the third splits the 180 total into 3 × 60.
        assertEquals(3, months.adapter.count)
        assertEquals("3x de ${money.format(60.0)} (${money.format(180.0)})", months.adapter.getItem(2))
        // The total is the two vaccines plus 30; formatting both sides compares them to the cent
        // only.
        assertEquals(money.format(90.0 + 60.0 + 30.0), money.format(a.getTotalPrice()))

        pay(a)
        // With chargePaid not yet set, the screen answers with the card error, hides its loading
        // and books nothing.
        assertTrue(settleUntil { snack(a) == cardError })
        assertEquals(View.GONE, a.findViewById<View>(R.id.loadingLL).visibility)
        assertNull(backend.guardian(user.id!!)!!.schedule)

        backend.chargePaid = true
        // The form still holds the paid data, so a second click submits again, now with a charge
        // that comes back paid.
        a.findViewById<View>(R.id.nextBtn).performClick()
        assertTrue(settleUntil { shows(a.findViewById(R.id.loadingLL), "Pagamento concluído!") })
        assertTrue(shows(ShadowDialog.getLatestDialog().window!!.decorView, "Solicitação confirmada!"))
        assertEquals(slot, backend.guardian(user.id!!)!!.schedule?.id)
        assertEquals(listOf("Polivalente V10", "Antirrábica"), api.getTimeline(user.id.toString()).blockingGet().plan!!
            .filter { it.appointment?.id == slot }.map { it.vaccine?.name })
    }

    /** A total with cents is charged to the cent: 90.21 + 60 + 30 is 18021 cents. */
    @Test
    fun chargeCarriesEveryCentOfTheTotal() {
        val user = signUp()
        // Only V10's amount changes, to a value with cents; Antirrábica keeps its 60.
        val items = ArrayList(essentials(user).map {
            if (it.vaccine?.name == "Polivalente V10") it.copy(vaccine = it.vaccine?.copy(amount = "90.21")) else it
        })
        backend.chargePaid = true
        pay(open(items, firstSlot(user)))
        // Waits for a first charge, then requires exactly one charge of 18021, so a rounded total
        // or a second charge fails.
        assertTrue(settleUntil { backend.chargedCents.isNotEmpty() })
        assertEquals(listOf(18021L), backend.chargedCents)
    }

    @Test
    fun formStopsAtTheFirstFailingField() {
        signUp()
        val card = "4111111111111111"
        // Each case fills the fields before the failing one validly and leaves the later ones empty.
        val cases = listOf(
            listOf("") to "Digite o nome conforme cartão",
            listOf("Maria") to "Digite o nome conforme cartão",
            listOf("Maria ") to "Digite o nome conforme cartão",
            listOf("Maria Silva") to "Digite o número do cartão de crédito.",
            listOf("Maria Silva", "4111111111111112") to "Digite o número de um cartão válido.",
            listOf("Maria Silva", card) to "Informe a validade do cartão.",
            listOf("Maria Silva", card, "123") to "Informe a validade do cartão.",
            listOf("Maria Silva", card, "1330") to "Data de validade incorreta.",
            listOf("Maria Silva", card, "1230") to "Informe o CVV",
            listOf("Maria Silva", card, "1230", "12") to "Digite um CVV válido",
            listOf("Maria Silva", card, "1230", "123") to "Você precisa aceitar os termos para continuar.")
        for ((fields, message) in cases) {
            val a = open()
            // Pads to four values, so ["Maria Silva", card] leaves validity and CVV empty; terms
            // are never ticked, so the last case fails there.
            val f = fields + List(4 - fields.size) { "" }
            fill(a, f[0], f[1], f[2], f[3])
            a.findViewById<View>(R.id.nextBtn).performClick()
            assertTrue(message, settleUntil { snack(a) != null })
            assertEquals(message, snack(a))
            assertEquals(View.GONE, a.findViewById<View>(R.id.loadingLL).visibility)
            // The next case's snackbar would queue behind this one, held only weakly by the library.
            assertTrue(settleUntil { snack(a) == null })
        }
    }

    @Test
    fun luhnAcceptsOnlyValidNumbersOf13To16Digits() {
        assertTrue("4111111111111111".luhnTest())
        assertTrue("5555555555554444".luhnTest())
        assertTrue("378282246310005".luhnTest())
        assertTrue("4222222222222".luhnTest())
        // 4111111111111112 is one check digit off; 424242424242 and 42424242424242426 pass the
        // Luhn sum (60 and 70) and fail only on length, 12 and 17 digits.
        assertFalse("4111111111111112".luhnTest())
        assertFalse("5555555555554445".luhnTest())
        assertFalse("424242424242".luhnTest())
        assertFalse("42424242424242426".luhnTest())
    }

    @Test
    fun failedCardTokenStopsTheChainBeforeAnyCharge() {
        val user = signUp()
        val slot = firstSlot(user)
        backend.chargePaid = true
        val proxy = MockWebServer()
        val dispatcher = FailingAt("/v1/payment_token", System.getProperty("api.base.url")!!)
        proxy.setDispatcher(dispatcher)
        proxy.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
        try {
            // MyApi builds a new client for the changed base, whose interceptor moves the payment
            // provider's host into the path; paths are therefore matched with contains, not a
            // prefix.
            System.setProperty("api.base.url", proxy.url("/api/").toString())
            val a = open(essentials(user), slot)
            pay(a)
            assertTrue(settleUntil { snack(a) == cardError })
            assertTrue(dispatcher.seen.any { it.contains("/v1/customers") })
            assertFalse(dispatcher.seen.any { it.contains("payment_methods") || it.contains("/v1/charge") || it.contains("appointments/") })
            assertNull(backend.guardian(user.id!!)!!.schedule)
        } finally {
            proxy.shutdown()
        }
    }

    /** Passes every call on to the stand-in at [base], except that paths containing [failing] answer 500; keeps the paths seen. */
    private class FailingAt(private val failing: String, base: String) : Dispatcher() {
        /**
         * Synchronized because dispatch runs on the server's threads while the test reads the
         * list.
         */
        val seen: MutableList<String> = Collections.synchronizedList(ArrayList())
        private val target = base.substringBefore("/api/")
        private val client = OkHttpClient()

        override fun dispatch(request: RecordedRequest): MockResponse {
            val path = request.path!!
            seen.add(path)
            if (path.contains(failing)) return MockResponse().setResponseCode(500).setBody("{\"message\":\"falha\"}")
            // A GET goes on without a body, since OkHttp refuses a body for GET; other methods
            // pass the recorded bytes as JSON.
            val body = if (request.method == "GET") null
                else RequestBody.create(MediaType.get("application/json"), request.body.readByteArray())
            client.newCall(Request.Builder().url(target + path).method(request.method!!, body).build()).execute().use {
                return MockResponse().setResponseCode(it.code()).setHeader("Content-Type", "application/json")
                    .setBody(it.body()!!.string())
            }
        }
    }
}

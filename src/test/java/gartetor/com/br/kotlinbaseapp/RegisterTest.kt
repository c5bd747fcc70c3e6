/*
 * Tests for RegisterActivity in both its modes. A new guardian (home cached, no active user) saves
 * and is sent to pet registration. An existing user edits the profile and gets RESULT_OK.
 * validate() shows one failing field at a time, the phone field applies a Brazilian mask, and HTTP
 * or network failures show one error message. The helpers wrap reading fields, the save menu and
 * waiting for text, and results are checked in both the backend and UserPref.activeUser.
 */
package gartetor.com.br.kotlinbaseapp

import gartetor.com.br.kotlinbaseapp.models.User
import gartetor.com.br.kotlinbaseapp.register.RegisterActivity
import gartetor.com.br.kotlinbaseapp.registerpet.RegisterPetActivity
import gartetor.com.br.kotlinbaseapp.utils.UserPref

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.Spinner


import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RegisterTest : AppTestBase() {

    private fun Activity.text(id: Int) = findViewById<EditText>(id).text.toString()
    private fun Activity.spinner(id: Int) = findViewById<Spinner>(id)
    private fun Activity.save() = shadowOf(this).clickMenuItem(R.id.save)
    /**
     * Waits until the text shows anywhere in the window, so snackbar-style and field messages both
     * count.
     */
    private fun Activity.says(text: String) = settleUntil { shows(window.decorView, text) }

    /** Picks a state, then (once its cities are loaded) a city, as the user does. */
    private fun Activity.pick(state: Int, city: Int) {
        // Cities load only after a state is chosen, so the city list is awaited until it has a
        // position at the index before it is selected.
        spinner(R.id.snState).setSelection(state)
        assertTrue(settleUntil { spinner(R.id.snCity).adapter.count > city })
        spinner(R.id.snCity).setSelection(city)
        settle()
    }

    private fun newUserForm(): RegisterActivity {
        UserPref.home = api.getHome().blockingGet() // the splash caches it before routing here
        return launch(RegisterActivity::class.java)
    }

    /** A new guardian fills the form and saves; POST register, session stored, on to pet registration. */
    @Test
    fun registersGuardian() {
        val a = newUserForm()
        a.type(R.id.nameEdt, "Bia Lima")
        a.type(R.id.emailEdt, "bia@example.com")
        // State and city index 2 are expected to resolve to city_id 5.
        a.pick(2, 2) // Rio de Janeiro / Niterói
        a.type(R.id.addressEdt, "Rua das Flores, 5")
        a.type(R.id.phoneEdt, "21987654321")
        a.save()

        assertTrue(a.says("Usuário cadastrado!"))
        assertEquals(RegisterPetActivity::class.java.name, nextStarted()?.component?.className)
        val user = UserPref.activeUser!!
        assertEquals("bia@example.com", user.email)
        assertEquals(5, user.city_id)
        // The backend stores the phone already masked, e.g. "21987654321" becomes "(21)
        // 98765-4321".
        assertEquals("(21) 98765-4321", backend.guardian(user.id!!)?.phone)
    }

    /** The profile opens prefilled with the user's state and city; PUT guardians/{id}; RESULT_OK. */
    @Test
    fun editsProfile() {
        val id = signUp().id!!
        // city_id 5 must bring both spinners back to index 2. The city spinner is awaited because
        // its list loads after the state's.
        UserPref.activeUser = api.editGuardian(id.toString(), User(city_id = 5)).blockingGet() // Niterói, RJ
        val a = launch(RegisterActivity::class.java)
        assertTrue(settleUntil { a.spinner(R.id.snCity).selectedItemPosition == 2 })
        assertEquals(2, a.spinner(R.id.snState).selectedItemPosition)
        assertEquals("Ana Souza", a.text(R.id.nameEdt))
        assertEquals("(11) 98765-4321", a.text(R.id.phoneEdt))

        a.type(R.id.addressEdt, "Rua B, 20")
        a.save()

        assertTrue(a.says("Seu perfil foi atualizado!"))
        assertTrue(settleUntil { a.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        // Both the server record and the cached session must hold the new address, while the city
        // is kept.
        assertEquals("Rua B, 20", backend.guardian(id)?.address)
        assertEquals(5, backend.guardian(id)?.city_id)
        assertEquals("Rua B, 20", UserPref.activeUser?.address)
    }

    /** validate(): one field at a time in screen order, e-mail format, address with a space, masked phone length. */
    @Test
    fun formShowsFirstFailingFieldOnly() {
        val a = newUserForm()
        a.save()
        // Only the first failing field gets an error: the empty e-mail shows none yet.
        assertEquals("Digite o seu nome", a.error(R.id.inputName))
        assertNull(a.error(R.id.inputEmail))

        a.type(R.id.nameEdt, "Bia Lima")
        a.type(R.id.emailEdt, "bia@example")
        a.save()
        assertNull(a.error(R.id.inputName))
        assertEquals("Digite um e-mail válido", a.error(R.id.inputEmail))
        // The state check is not reached while the e-mail is invalid.
        assertFalse(shows(a.window.decorView, "Selecione um estado"))

        a.type(R.id.emailEdt, "bia@example.com")
        a.save()
        assertNull(a.error(R.id.inputEmail))
        assertTrue(a.says("Selecione um estado"))
        // Waiting for the message to clear lets the next says() detect a fresh one.
        assertTrue(settleUntil { !shows(a.window.decorView, "Selecione um estado") })

        // A state with no city must stop at the city check.
        a.spinner(R.id.snState).setSelection(1)
        settle()
        a.save()
        assertTrue(a.says("Selecione uma cidade"))

        a.pick(1, 1)
        // "Rua" fails the address rule, while "Rua A, 10" passes.
        a.type(R.id.addressEdt, "Rua")
        a.save()
        assertEquals("Digite o endereço completo", a.error(R.id.inputAddress))

        a.type(R.id.addressEdt, "Rua A, 10")
        // Seven digits are masked to "(11) 9876-5" and rejected as too short.
        a.type(R.id.phoneEdt, "1198765")
        a.save()
        assertNull(a.error(R.id.inputAddress))
        assertEquals("(11) 9876-5", a.text(R.id.phoneEdt))
        assertEquals("Digite um telefone válido", a.error(R.id.inputPhone))

        // With eight digits, the phone error is already null after typing, before validate() runs
        // again.
        a.type(R.id.phoneEdt, "11987654")
        assertNull(a.error(R.id.inputPhone))
        assertTrue(a.validate())
    }

    /** BrPhoneNumberFormatter on the phone field: landline, mobile, extra digits dropped, pasted punctuation redone. */
    @Test
    fun phoneFieldTakesBrazilianMask() {
        val a = newUserForm()
        // Ten digits give the 4-4 landline form, and eleven give the 5-4 mobile form. A twelfth
        // digit is dropped, punctuation is stripped and masked again, and partial input is masked
        // as typed.
        val cases = mapOf("1134567890" to "(11) 3456-7890", "11987654321" to "(11) 98765-4321",
            "119876543210" to "(11) 98765-4321", "11 3456.7890" to "(11) 3456-7890", "11" to "(11", "11345" to "(11) 345")
        for ((typed, shown) in cases) {
            a.type(R.id.phoneEdt, typed)
            assertEquals(typed, shown, a.text(R.id.phoneEdt))
        }
        // typed key by key, as a keyboard does
        val phone = a.findViewById<EditText>(R.id.phoneEdt)
        phone.setText("")
        "21987654321".forEach { phone.text.append(it) }
        assertEquals("(21) 98765-4321", phone.text.toString())
    }

    /** CallbackWrapper's error path: an HTTP error and an unreachable server both end in the network message. */
    @Test
    fun requestErrorsShowNetworkMessage() {
        val message = app.getString(R.string.network_error)
        UserPref.home = api.getHome().blockingGet()
        // No guardian has id 999 on the server, so the PUT answers 404. city_id 1 puts both
        // spinners at index 1.
        UserPref.activeUser = User(id = 999, name = "Ana Souza", email = "ana@example.com", city_id = 1,
            address = "Rua A, 10", phone = "(11) 98765-4321") // unknown to the server: PUT answers 404
        val a = launch(RegisterActivity::class.java)
        assertTrue(settleUntil { a.spinner(R.id.snCity).selectedItemPosition == 1 })
        a.save()
        assertTrue(a.says(message))
        // On failure, the progress overlay is hidden, the screen stays open and the cached user is
        // not replaced.
        assertEquals(View.GONE, a.findViewById<View>(R.id.progressLayout).visibility)
        assertFalse(a.isFinishing)
        assertEquals(999, UserPref.activeUser?.id)

        assertTrue(settleUntil { !shows(a.window.decorView, message) })
        // With the server down, the request fails to connect instead of getting an HTTP error, and
        // the same message is expected.
        backend.shutdown()
        a.save()
        assertTrue(a.says(message))
        assertFalse(a.isFinishing)
    }
}

/*
 * Tests for the pet registration screen. They cover a new cat with breed and birthday,
 * registration by ID code with offline and unknown-code failures, editing a pet opened from the
 * list, deleting only after confirmation and only when allowed, and the order in which validate()
 * reports missing fields. Results are checked against the backend's stored pets after each save,
 * and the messages are awaited in progressLayout or the window.
 */
package gartetor.com.br.kotlinbaseapp

import gartetor.com.br.kotlinbaseapp.main.MainActivity
import gartetor.com.br.kotlinbaseapp.models.Pet
import gartetor.com.br.kotlinbaseapp.models.User
import gartetor.com.br.kotlinbaseapp.petslist.PetsListActivity
import gartetor.com.br.kotlinbaseapp.registerpet.RegisterPetActivity

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View

import kotlinx.android.synthetic.main.activity_pets_list.*
import kotlinx.android.synthetic.main.activity_register_pet.*

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

import java.util.Calendar
import java.util.TimeZone

class RegisterPetTest : AppTestBase() {

    /**
     * Saving is the toolbar's save menu item, clicked as the user would.
     */
    private fun save(a: RegisterPetActivity) = shadowOf(a).clickMenuItem(R.id.save)

    /**
     * Reads the backend's stored pets directly; the !! fail if the guardian or its pet list is
     * missing.
     */
    private fun pets(userId: Int?) = backend.guardian(userId!!)!!.pets!!

    /** Opens the edit screen as the pets list does: its row for [name] tapped. */
    private fun editFromList(name: String): RegisterPetActivity {
        // The row is tapped in a real list, and the edit screen is then built from the intent that
        // tap produced, so it receives the same extras.
        val list = launch(PetsListActivity::class.java)
        assertTrue(settleUntil { list.recycler.childCount > 0 && shows(list.recycler, name) })
        row(list, name).performClick()
        return launch(RegisterPetActivity::class.java, nextStarted()!!)
    }

    @Test
    fun registersCatWithBreedAndBirthday() {
        val user = signUp(withPet = false)
        val zone = TimeZone.getDefault()
        // The default zone is global JVM state, so it is restored in finally to keep other tests
        // unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"))
        try {
            registerMia(user)
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    /** Mia is picked a birthday in the evening of a zone west of GMT: the field shows that day, and saves it. */
    private fun registerMia(user: User) {
        val a = launch(RegisterPetActivity::class.java)
        // At 22:00 in São Paulo (UTC−3) it is already 01:00 of the next day in UTC, so any
        // conversion through UTC would show 16/02. The test expects 15/02 shown and "2024-02-15
        // 00:00:00" saved.
        a.myCalendar.set(Calendar.HOUR_OF_DAY, 22)
        a.typeCat.performClick()
        a.nameEdt.setText("Mia")
        a.breedSpinner.performClick()
        // The third breed entry is expected to be "Siamês", stored as breed_id 7.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        assertEquals("Siamês", a.breedSpinner.selectedItem)
        a.weightEdt.setText("3.5")
        a.birthdayEdt.performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months are zero-based, so month 1 is February.
        picker.updateDate(2024, 1, 15)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(settleUntil { a.birthdayEdt.text.toString().isNotEmpty() })
        assertEquals("15/02/2024", a.birthdayEdt.text.toString())
        save(a)
        assertTrue(settleUntil { shows(a.progressLayout, "Pet cadastrado!") })
        // After a plain registration, the screen opens MainActivity and finishes; contrast the
        // canGoBack case below.
        assertEquals(MainActivity::class.java.name, nextStarted()?.component?.className)
        assertTrue(a.isFinishing)
        val pet = pets(user.id).single()
        assertEquals(listOf("Mia", 7, "3.5", "2024-02-15 00:00:00"), listOf(pet.name, pet.breed_id, pet.weight, pet.birth))
    }

    @Test
    fun registersByIdCodeAndRejectsUnknownCode() {
        val user = signUp(withPet = false)
        val a = launch(RegisterPetActivity::class.java, Intent(app, RegisterPetActivity::class.java).putExtra("canGoBack", true))
        // The lowercase code is expected to be accepted.
        a.codeEdt.setText("cupet003")
        // While offline, the save shows the network error, and the test waits for that message to
        // clear before trying again.
        offline { save(a); assertTrue(settleUntil { shows(a.window.decorView, app.getString(R.string.network_error)) }) }
        assertTrue(settleUntil { !shows(a.window.decorView, app.getString(R.string.network_error)) })
        a.codeEdt.setText("NO-SUCH-CODE")
        save(a)
        assertTrue(settleUntil { shows(a.window.decorView, "Código ID inválido") })
        // The rejected code must not have added any pet.
        assertTrue(pets(user.id).isEmpty())
        a.codeEdt.setText("cupet003")
        save(a)
        assertTrue(settleUntil { shows(a.progressLayout, "Pet cadastrado!") })
        // The backend knows CUPET003 as Paçoca, so registering by code brings that pet's name.
        assertEquals("Paçoca", pets(user.id).single().name)
        assertTrue(settleUntil { a.isFinishing })
        assertNull(shadowOf(app).nextStartedActivity)   // canGoBack: only closes
    }

    @Test
    fun editsPetOpenedFromList() {
        val user = signUp(withPet = false)
        api.registerPet(Pet(guardian_id = user.id, name = "Tom", breed_id = 8, birth = "2023-05-20", weight = "4",
                gender = "macho")).blockingGet()
        val a = editFromList("Tom")
        // Breed 8 is a cat breed, so the screen opens in cat mode, with Persa selected.
        assertFalse(a.isDog)
        assertEquals("Persa", a.breedSpinner.selectedItem)
        assertEquals("Macho", a.genderSpinner.selectedItem)
        assertEquals("20/05/2023", a.birthdayEdt.text.toString())
        assertEquals("Tom", a.nameEdt.text.toString())
        assertEquals("CUPET004", a.codeEdtEdit.text.toString())   // the known pets hold 001 to 003
        a.nameEdt.setText("Tomás")
        // Position 1 is expected to be stored as "femea", just as the "Macho" label maps to
        // "macho": labels and stored values differ.
        a.genderSpinner.setSelection(1)
        save(a)
        assertTrue(settleUntil { shows(a.progressLayout, "Pet atualizado!") })
        val pet = pets(user.id).single()
        // The birth date was untouched, and it comes back with a time part, "2023-05-20 00:00:00",
        // as stored by the backend.
        assertEquals(listOf("Tomás", 8, "2023-05-20 00:00:00", "femea"), listOf(pet.name, pet.breed_id, pet.birth, pet.gender))
        assertTrue(settleUntil { a.isFinishing })
    }

    @Test
    fun deletesPetAfterConfirmOnlyWhenDeletable() {
        val user = signUp()
        val a = editFromList("Rex")
        assertEquals(View.VISIBLE, a.deleteBtn.visibility)
        a.deleteBtn.performClick()
        // Only the dialog's positive button deletes; the request runs after it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(settleUntil { shows(a.progressLayout, "Pet apagado") })
        assertTrue(pets(user.id).isEmpty())
        assertTrue(settleUntil { a.isFinishing })
        // A pet with done vaccines cannot be deleted: no button.
        api.registerPet(Pet(guardian_id = user.id, cupet = "CUPET001")).blockingGet()
        // This pet is passed in the "pet" extra, as the list does, but without tapping a row.
        val thor = launch(RegisterPetActivity::class.java, Intent(app, RegisterPetActivity::class.java)
                .putExtra("pet", api.getPets(user.id.toString()).blockingGet().single()))
        assertEquals(View.GONE, thor.deleteBtn.visibility)
    }

    @Test
    fun validateStopsAtFirstMissingField() {
        signUp(withPet = false)
        val a = launch(RegisterPetActivity::class.java)
        // On an empty form, only the name error is set.
        assertFalse(a.validate())
        assertEquals("Digite o nome do pet", a.inputName.error)
        a.nameEdt.setText("Bob")
        assertFalse(a.validate())
        assertNull(a.inputName.error)
        // A missing breed is reported as a message on screen, not as a field error.
        assertTrue(settleUntil { shows(a.window.decorView, "Selecione uma raça") })
        // The test treats position 0 as no breed chosen.
        a.breedSpinner.setSelection(1)
        assertFalse(a.validate())
        assertEquals("Informe o aniversário do pet", a.inputBirthday.error)
        // The birthday is typed straight into the field in dd/MM/yyyy, bypassing the picker.
        a.birthdayEdt.setText("01/01/2024")
        assertTrue(a.validate())
        assertNull(a.inputBirthday.error)
        // An ID code alone is enough.
        val b = launch(RegisterPetActivity::class.java)
        // With a code present, validate() passes and no name error is set.
        b.codeEdt.setText("CUPET002")
        assertTrue(b.validate())
        assertNull(b.inputName.error)
    }
}

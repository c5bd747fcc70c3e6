/*
 * Round-trip tests for the Parcelable models, built with many null fields and nested lists, so
 * that every field must be written and read back in the same order. roundTrip calls writeToParcel
 * and the given CREATOR directly. asExtra goes through writeParcelable and readParcelable, which
 * store the class name and look up CREATOR by reflection, as an intent extra does.
 */
package gartetor.com.br.kotlinbaseapp

import gartetor.com.br.kotlinbaseapp.models.Breed
import gartetor.com.br.kotlinbaseapp.models.City
import gartetor.com.br.kotlinbaseapp.models.CreditCard
import gartetor.com.br.kotlinbaseapp.models.Pet
import gartetor.com.br.kotlinbaseapp.models.PetType
import gartetor.com.br.kotlinbaseapp.models.Schedule
import gartetor.com.br.kotlinbaseapp.models.ServiceItem
import gartetor.com.br.kotlinbaseapp.models.User
import gartetor.com.br.kotlinbaseapp.models.Vaccine
import gartetor.com.br.kotlinbaseapp.models.VaccineItem
import gartetor.com.br.kotlinbaseapp.models.Vet

import android.os.Parcel
import android.os.Parcelable

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParcelTest {

    private fun <T : Parcelable> roundTrip(value: T, creator: Parcelable.Creator<T>): T {
        // The parcel comes from a pool; recycle() in the finally returns it even when reading
        // throws.
        val parcel = Parcel.obtain()
        try {
            value.writeToParcel(parcel, 0)
            // Writing leaves the position at the end of the data; without rewinding to 0,
            // createFromParcel would read past what was written.
            parcel.setDataPosition(0)
            return creator.createFromParcel(parcel)
        } finally {
            parcel.recycle()
        }
    }

    /** As an intent extra travels: the framework finds CREATOR by reflection. */
    private fun <T : Parcelable> asExtra(value: T): T? {
        val parcel = Parcel.obtain()
        try {
            parcel.writeParcelable(value, 0)
            parcel.setDataPosition(0)
            // The test's class loader resolves the model class name that writeParcelable stored.
            return parcel.readParcelable(javaClass.classLoader)
        } finally {
            parcel.recycle()
        }
    }

    @Test
    fun modelsSurviveParcelWithNulls() {
        // These constructors are positional, so the values depend on the models' parameter order.
        val schedule = Schedule(7, "2026-12-20 09:00:00", Vet(3, "Dra. Lia", "SP-123", "São Paulo"), null)
        val vaccine = Vaccine(2, "V10", "Lab", "120.00", "Protege", 3, 1, null, true, false)
        val short = Pet(id = 4, guardian_id = 9, name = "Rex", puppy = null)
        // The item nests a Pet, a Vaccine and a Schedule, so their nested writes are checked too.
        val item = VaccineItem(11, 2, "2026-12-01", null, true, 1, null, "982", short, vaccine, schedule,
                VaccineItem.TYPE_SERVICE, "Rex")
        // The pet holds lists that mix full and default entries, plus one empty list, so list
        // lengths and null fields inside elements must round-trip.
        val pet = Pet(4, true, 2, 9, "Rex", "8", "2026-01-10 00:00:00", "macho",
                Breed(2, 1, "Labrador", PetType(1, "Cachorro", null)), true, "CUPET9",
                arrayListOf(vaccine, Vaccine()), arrayListOf(item, VaccineItem()), arrayListOf(),
                arrayListOf(ServiceItem(vaccine, schedule, "2026-11-02", "L1", null), ServiceItem()))
        // The user nests the pet list, a City, a Schedule and a CreditCard, each with some null
        // fields.
        val user = User(9, "Ana", null, "Rua A", null, null, null, 1, null, arrayListOf(pet, Pet()), false,
                City(1, "São Paulo", true, 35.5, null), schedule, null,
                CreditCard("tok", "visa", null, "4111", 12, 2030, null), "(11) 98765-4321", null)

        assertEquals(pet, roundTrip(pet, Pet.CREATOR))
        // Default instances check that an object made entirely of defaults, nulls included, comes
        // back equal.
        assertEquals(Pet(), roundTrip(Pet(), Pet.CREATOR))
        // Each explicit null Boolean must come back null rather than false, and the Schedule with
        // isChecked = false must keep false.
        assertEquals(Pet(puppy = null), roundTrip(Pet(puppy = null), Pet.CREATOR))
        assertEquals(item, roundTrip(item, VaccineItem.CREATOR))
        assertEquals(VaccineItem(), roundTrip(VaccineItem(), VaccineItem.CREATOR))
        assertEquals(user, roundTrip(user, User.CREATOR))
        assertEquals(User(no_charge = null), roundTrip(User(no_charge = null), User.CREATOR))
        assertEquals(schedule, roundTrip(schedule, Schedule.CREATOR))
        assertEquals(Schedule(isChecked = false), roundTrip(Schedule(isChecked = false), Schedule.CREATOR))
        // Equality after asExtra shows the CREATOR is reachable by reflection, not only when it is
        // passed directly.
        assertEquals(pet, asExtra(pet))
        assertEquals(item, asExtra(item))
    }
}

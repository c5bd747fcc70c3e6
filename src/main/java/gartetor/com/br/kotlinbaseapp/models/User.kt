/*
 * Carries a user record between Android components as a Parcelable and also extends BaseResponse.
 * The pets, city, schedule and card values are written into the same parcel by their own
 * writeToParcel and read back by their own CREATOR. writeToParcel writes the fields in a fixed
 * order, and createFromParcel reads them back in exactly that order. The two methods must change
 * together, because adding, removing or reordering a field on one side shifts every later read.
 */
package gartetor.com.br.kotlinbaseapp.models

import gartetor.com.br.kotlinbaseapp.utils.BaseResponse
import android.os.Parcel
import android.os.Parcelable

/**
 * Every property is mutable, nullable and defaulted, so User() builds an empty instance; no_charge
 * alone defaults to false rather than null.
 */
data class User (
        var id: Int?=null
        , var name: String?=null
        , var email: String?=null
        , var address: String?=null
        , var address_number: String?=null
        , var address_extra: String?=null
        , var neighborhood: String?=null
        , var city_id: Int?=null
        , var cpf: String?=null
        , var pets: ArrayList<Pet>?=null
        , var can_request: Boolean?=null
        , var city: City?=null
        , var schedule: Schedule?=null
        , var city_fee: String?=null
        , var card: CreditCard?=null
        , var phone: String?=null
        , var no_charge:Boolean?=false
): BaseResponse(), Parcelable
{
    // Nullable non-string values are preceded by an int flag: 0 = null, 1 = present.
    companion object CREATOR : Parcelable.Creator<User> {
        override fun createFromParcel(parcel: Parcel): User {
            // The flag is read first, and the value is read only when the flag is 1; this mirrors
            // the two writes in writeToParcel.
            val id = if (parcel.readInt() == 0) null else parcel.readInt()
            val name = parcel.readString()
            val email = parcel.readString()
            val address = parcel.readString()
            val addressNumber = parcel.readString()
            val addressExtra = parcel.readString()
            val neighborhood = parcel.readString()
            val cityId = if (parcel.readInt() == 0) null else parcel.readInt()
            val cpf = parcel.readString()
            val pets: ArrayList<Pet>?
            if (parcel.readInt() == 0) {
                pets = null
            } else {
                // Pets arrive as flag, count, then each pet's fields in turn; for example, two
                // pets appear as 1, 2, the first pet's fields, then the second pet's.
                val size = parcel.readInt()
                pets = ArrayList(size)
                var i = 0
                // Each Pet read consumes that pet's fields, so the next iteration starts at the
                // next pet.
                while (i != size) {
                    pets.add(Pet.CREATOR.createFromParcel(parcel))
                    i++
                }
            }
            // The second int decodes any nonzero value as true and zero as false.
            val canRequest = if (parcel.readInt() == 0) null else parcel.readInt() != 0
            val city = if (parcel.readInt() == 0) null else City.CREATOR.createFromParcel(parcel)
            val schedule = if (parcel.readInt() == 0) null else Schedule.CREATOR.createFromParcel(parcel)
            val cityFee = parcel.readString()
            val card = if (parcel.readInt() == 0) null else CreditCard.CREATOR.createFromParcel(parcel)
            val phone = parcel.readString()
            val noCharge = if (parcel.readInt() == 0) null else parcel.readInt() != 0
            // Positional arguments follow the constructor's parameter order, which here matches
            // the parcel order too.
            return User(id, name, email, address, addressNumber, addressExtra, neighborhood, cityId, cpf, pets,
                    canRequest, city, schedule, cityFee, card, phone, noCharge)
        }

        /**
         * The Parcelable machinery uses this to size arrays; every slot starts null.
         */
        override fun newArray(size: Int): Array<User?> {
            return arrayOfNulls(size)
        }
    }

    // Zero declares no special contents such as file descriptors.
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        if (id == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            // The !! is required because Kotlin cannot smart-cast a mutable var after its null
            // check.
            dest.writeInt(id!!)
        }
        dest.writeString(name)
        dest.writeString(email)
        dest.writeString(address)
        dest.writeString(address_number)
        dest.writeString(address_extra)
        dest.writeString(neighborhood)
        if (city_id == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(city_id!!)
        }
        dest.writeString(cpf)
        if (pets == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            // The size goes before the items so createFromParcel knows how many Pet reads to make.
            dest.writeInt(pets!!.size)
            for (pet in pets!!) {
                pet.writeToParcel(dest, flags)
            }
        }
        if (can_request == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            // For example, can_request = false writes 1 then 0, while null writes only 0.
            dest.writeInt(if (can_request!!) 1 else 0)
        }
        if (city == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            city!!.writeToParcel(dest, flags)
        }
        if (schedule == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            schedule!!.writeToParcel(dest, flags)
        }
        dest.writeString(city_fee)
        if (card == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            card!!.writeToParcel(dest, flags)
        }
        dest.writeString(phone)
        if (no_charge == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(if (no_charge!!) 1 else 0)
        }
    }
}

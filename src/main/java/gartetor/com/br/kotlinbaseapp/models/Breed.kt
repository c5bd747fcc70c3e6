/*
 * Holds a breed record with optional id, pet type id, name and nested PetType, and makes it
 * Parcelable. writeToParcel puts a presence int (0 absent, 1 present) before each nullable number
 * and before the pet type, and writes the name as a plain string. CREATOR reads the fields back in
 * exactly the same order, so any change to one side must be mirrored on the other.
 */
package gartetor.com.br.kotlinbaseapp.models

import android.os.Parcel
import android.os.Parcelable

data class Breed(
    var id: Int? = null,
    var pet_type_id: Int? = null,
    var name: String? = null,
    var pet_type: PetType? = null
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            if (id == null) {
                writeInt(0)
            } else
            {
                writeInt(1)
                writeInt(id!!)
            }
            if (pet_type_id == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(pet_type_id!!)
            }
            writeString(name)
            if (pet_type == null) {
                writeInt(0)
            } else {
                writeInt(1)
                // The nested PetType is written inline, so PetType.CREATOR must read exactly what
                // this call writes or every later read shifts.
                pet_type?.writeToParcel(this, flags)
            }

        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Breed> = object : Parcelable.Creator<Breed> {
            // Arguments are evaluated left to right, so each flag is read before its value; a null
            // id uses one int, a set id uses two.
            override fun createFromParcel(source: Parcel): Breed =
                Breed(
                    if (source.readInt() == 0)
                        null
                    else source.readInt(),
                    if (source.readInt() == 0)
                        null
                    else source.readInt(),
                    source.readString(),
                    if (source.readInt() == 0)
                        null
                    else PetType.CREATOR.createFromParcel(source))

            override fun newArray(size: Int): Array<Breed?> = arrayOfNulls(size)
        }
    }

}

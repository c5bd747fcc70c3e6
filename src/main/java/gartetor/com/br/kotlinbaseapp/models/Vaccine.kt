/*
 * Holds one vaccine's details and flags and lets it travel between Android components as a
 * Parcelable. writeToParcel writes the fields in declaration order, and CREATOR.createFromParcel
 * reads them back in that same order, so both must change together whenever a field is added,
 * removed or reordered. Nullable numbers and booleans are prefixed with a 0/1 presence marker,
 * while strings rely on Parcel's own null handling.
 */
package gartetor.com.br.kotlinbaseapp.models

import android.os.Parcel
import android.os.Parcelable

data class Vaccine(
        var id: Int? = null,
        var name: String? = null,
        var labname: String? = null,
        var amount: String? = null,
        var about: String? = null,
        var puppy_doses: Int? = null,
        var adult_doses: Int? = null,
        var checked: Boolean? = false,
        var selected: Boolean = false,
        var requested: Boolean? = false ): Parcelable {

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<Vaccine> = object : Parcelable.Creator<Vaccine> {

            // Each nullable Int or Boolean reads a presence marker first; for id = 5 the parcel
            // holds 1 then 5, giving 5, while a null id holds only 0 and no value is read.
            override fun createFromParcel(parcel: Parcel) = Vaccine(
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    if (parcel.readInt() == 0) null else parcel.readInt() != 0
            )

            override fun newArray(size: Int): Array<Vaccine?> = arrayOfNulls(size)

        }

    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (id == null){
            parcel.writeInt(0)
        }else {
            parcel.writeInt(1)
            parcel.writeInt(id!!)
        }

        parcel.writeString(name)
        parcel.writeString(labname)
        parcel.writeString(amount)
        parcel.writeString(about)

        if (puppy_doses == null){
            parcel.writeInt(0)
        }else {
            parcel.writeInt(1)
            parcel.writeInt(puppy_doses!!)
        }

        if (adult_doses == null){
            parcel.writeInt(0)
        }else {
            parcel.writeInt(1)
            parcel.writeInt(adult_doses!!)
        }

        if (checked == null){
            parcel.writeInt(0)
        }else {
            parcel.writeInt(1)
            parcel.writeInt(if (checked!!) 1 else 0)
        }

        // selected is non-null, so it is written as a single 0 or 1 with no presence marker.
        parcel.writeInt(if (selected) 1 else 0)

        if (requested == null){
            parcel.writeInt(0)
        }else {
            parcel.writeInt(1)
            parcel.writeInt(if (requested!!) 1 else 0)
        }
    }
}

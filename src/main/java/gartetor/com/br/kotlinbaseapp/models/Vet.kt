/*
 * Holds a vet's id, name, crmv and city and packs them into an Android Parcel; CREATOR reads them
 * back in the same order that writeToParcel uses.
 */
package gartetor.com.br.kotlinbaseapp.models

import android.os.Parcel
import android.os.Parcelable

data class Vet(
    var id: Int? = null,
    var name: String? = null,
    var crmv: String? = null,
    var city: String? = null): Parcelable
{

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Vet> {
            override fun createFromParcel(source: Parcel): Vet {
                return Vet(
                    if (source.readInt() == 0) null else source.readInt(),
                    source.readString(),
                    source.readString(),
                    source.readString()
                )
            }

            override fun newArray(size: Int): Array<Vet?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        // id is written as a presence int (0 for null) and then the value only when present, so
        // createFromParcel reads one or two ints for it.
        if (id == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeInt(id!!)
        }
        writeString(name)
        writeString(crmv)
        writeString(city)
    }
}

/*
 * Carries a pet type's id, name and optional list of breeds and flattens them into an Android
 * Parcel so the object can be passed between components. writeToParcel and
 * CREATOR.createFromParcel must handle the fields in the same order: id, then name, then breeds.
 */
package gartetor.com.br.kotlinbaseapp.models

import android.os.Parcel
import android.os.Parcelable

data class PetType(
        var id : Int? = null,
        var name : String? = null,
        var breeds : ArrayList<Breed>? = null) : Parcelable {
    companion object {
        @JvmField val CREATOR: Parcelable.Creator<PetType> = object : Parcelable.Creator<PetType> {
            override fun createFromParcel(parcel: Parcel): PetType {
                // Each nullable value is preceded by a 0/1 presence flag
                val id = if (parcel.readInt() == 0) null else parcel.readInt()
                val name = parcel.readString()
                var breeds: ArrayList<Breed>? = null
                // The list gets a presence flag and then a size. For example, a list of two breeds
                // is read back as flag 1, size 2, then two Breed records in order.
                if (parcel.readInt() != 0) {
                    val size = parcel.readInt()
                    breeds = ArrayList(size)
                    for (i in 0 until size) {
                        breeds.add(Breed.CREATOR.createFromParcel(parcel))
                    }
                }
                return PetType(id, name, breeds)
            }
            override fun newArray(size: Int): Array<PetType?> = arrayOfNulls(size)
        }
    }
    override fun describeContents() = 0
    override fun writeToParcel(out: Parcel, flags: Int) {
        with(out) {
            // The property is copied to a local so that the smart cast to a non-null Int holds,
            // since the property is a mutable var.
            val currentId = id
            if (currentId == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(currentId)
            }
            writeString(name)
            val currentBreeds = breeds
            if (currentBreeds == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(currentBreeds.size)
                for (breed in currentBreeds) {
                    breed.writeToParcel(this, flags)
                }
            }
        }
    }
}

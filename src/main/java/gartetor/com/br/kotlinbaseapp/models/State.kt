/*
 * Carries a state's id, name, short_name and optional list of cities through a Parcel. It uses the
 * same flagged layout as the other models: id, then two strings, then cities. City records are
 * handled by City.CREATOR and City.writeToParcel, so City's own layout must also stay symmetric.
 */
package gartetor.com.br.kotlinbaseapp.models

import android.os.Parcel
import android.os.Parcelable

data class State(
        var id: Int? = null,
        var name: String? = null,
        var short_name: String? = null,
        var cities: ArrayList<City>? = null) : Parcelable {
    companion object {
        @JvmField val CREATOR: Parcelable.Creator<State> = object : Parcelable.Creator<State> {
            override fun createFromParcel(parcel: Parcel): State {
                // Each nullable value is preceded by a 0/1 presence flag
                val id = if (parcel.readInt() == 0) null else parcel.readInt()
                val name = parcel.readString()
                val shortName = parcel.readString()
                var cities: ArrayList<City>? = null
                if (parcel.readInt() != 0) {
                    val size = parcel.readInt()
                    // The list is pre-sized to the count read. An empty list, written as flag 1
                    // and size 0, comes back as an empty list, not null, because its flag differs
                    // from the null case.
                    cities = ArrayList(size)
                    for (i in 0 until size) {
                        cities.add(City.CREATOR.createFromParcel(parcel))
                    }
                }
                return State(id, name, shortName, cities)
            }
            override fun newArray(size: Int): Array<State?> = arrayOfNulls(size)
        }
    }
    override fun describeContents() = 0
    override fun writeToParcel(out: Parcel, flags: Int) {
        with(out) {
            val currentId = id
            if (currentId == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(currentId)
            }
            writeString(name)
            writeString(short_name)
            // The property is read once into a local so that the null check and the loop both see
            // the same list.
            val currentCities = cities
            if (currentCities == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(currentCities.size)
                for (city in currentCities) {
                    city.writeToParcel(this, flags)
                }
            }
        }
    }
}

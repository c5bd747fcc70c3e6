/*
 * Holds a city record with optional id, name, enabled flag, fee and state id, and makes it
 * Parcelable. Fields are written in the order id, name, enabled, fee, state_id. Each nullable
 * non-string field gets a presence int of 0 or 1 first, while the name relies on Parcel's own
 * string null handling. CREATOR must read in this same order.
 */
package gartetor.com.br.kotlinbaseapp.models

import android.os.Parcel
import android.os.Parcelable

data class City(var id: Int? = null,
                var name: String? = null,
                var enabled: Boolean? = false,
                var fee: Double? = null,
                var state_id: Int? = null) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            if (id == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(id!!)
            }
            writeString(name)
            if (enabled == null) {
                writeInt(0)
            } else {
                writeInt(1)
                // A Boolean becomes an int after its flag, so false costs two ints: 1 then 0.
                writeInt(if (enabled == true) 1 else 0)
            }

            if (fee == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeDouble(fee!!)
            }
            if (state_id == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(state_id!!)
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<City> = object : Parcelable.Creator<City> {
            // Any nonzero int restores enabled as true; a null enabled comes back null, not the
            // false default.
            override fun createFromParcel(source: Parcel): City =
                    City(if (source.readInt() == 0) null else source.readInt(),
                            source.readString(),
                            if (source.readInt() == 0) null else source.readInt() != 0,
                            if (source.readInt() == 0) null else source.readDouble(),
                            if (source.readInt() == 0) null else source.readInt()
                    )

            override fun newArray(size: Int): Array<City?> = arrayOfNulls(size)
        }
    }
}

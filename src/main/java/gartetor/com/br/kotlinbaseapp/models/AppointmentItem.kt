/*
 * Holds a string `data` and an optional list of Schedule items, and implements Parcelable so it
 * can travel in an Android Parcel; the Parcel constructor must read fields in the same order that
 * writeToParcel writes them.
 */
package gartetor.com.br.kotlinbaseapp.models

import android.os.Parcel
import android.os.Parcelable

data class AppointmentItem(
    var data: String? = null,
    var appointment: ArrayList<Schedule>? = null
) : Parcelable {
    // The list is written as a presence flag, then its size and the items
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        if (parcel.readInt() == 0) {
            null
        } else {
            val size = parcel.readInt()
            val list = ArrayList<Schedule>(size)
            for (i in 0 until size) {
                // Each item is rebuilt through Schedule.CREATOR, so Schedule's own read and write
                // order must match as well.
                list.add(Schedule.CREATOR.createFromParcel(parcel))
            }
            list
        }
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(data)
        val list = appointment
        if (list == null) {
            parcel.writeInt(0)
        } else {
            // An empty list writes 1 and then size 0, so it reads back as an empty list rather
            // than null.
            parcel.writeInt(1)
            parcel.writeInt(list.size)
            for (schedule in list) {
                schedule.writeToParcel(parcel, flags)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AppointmentItem> {
        override fun createFromParcel(parcel: Parcel): AppointmentItem {
            return AppointmentItem(parcel)
        }

        override fun newArray(size: Int): Array<AppointmentItem?> {
            return arrayOfNulls(size)
        }
    }
}

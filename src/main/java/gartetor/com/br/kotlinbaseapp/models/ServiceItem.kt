/*
 * Pairs a Vaccine and a Schedule with the done_at, batch and chip text and parcels them as one
 * record. Each nested object is written inline after a presence flag, and the three strings follow
 * in a fixed order.
 */
package gartetor.com.br.kotlinbaseapp.models

import android.os.Parcel
import android.os.Parcelable

data class ServiceItem(
        var service: Vaccine? = null,
        var appointment: Schedule? = null,
        var done_at: String? = null,
        var batch: String? = null,
        var chip: String? = null
) : Parcelable {
    companion object {
        @JvmField val CREATOR: Parcelable.Creator<ServiceItem> = object : Parcelable.Creator<ServiceItem> {
            override fun createFromParcel(parcel: Parcel): ServiceItem = ServiceItem(
                    if (parcel.readInt() == 0) null else Vaccine.CREATOR.createFromParcel(parcel),
                    if (parcel.readInt() != 0) Schedule.CREATOR.createFromParcel(parcel) else null,
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString()
            )
            override fun newArray(size: Int): Array<ServiceItem?> = arrayOfNulls(size)
        }
    }
    override fun describeContents() = 0
    override fun writeToParcel(out: Parcel, flags: Int) {
        with(out) {
            val currentService = service
            if (currentService == null) {
                writeInt(0)
            } else {
                writeInt(1)
                currentService.writeToParcel(this, flags)
            }
            val currentAppointment = appointment
            if (currentAppointment == null) {
                writeInt(0)
            } else {
                writeInt(1)
                currentAppointment.writeToParcel(this, flags)
            }
            // writeString accepts null, so these strings need no separate presence flag. The
            // reader takes them back in the same order: done_at, batch, then chip.
            writeString(done_at)
            writeString(batch)
            writeString(chip)
        }
    }
}

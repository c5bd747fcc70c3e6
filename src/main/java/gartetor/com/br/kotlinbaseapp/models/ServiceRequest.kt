/*
 * Holds a pet id and a service id, neither of which can be null, and parcels them as two plain
 * ints with no presence flags.
 */
package gartetor.com.br.kotlinbaseapp.models

import android.os.Parcel
import android.os.Parcelable

data class ServiceRequest(
        var pet_id: Int,
        var service_id: Int) : Parcelable {
    companion object {
        @JvmField val CREATOR: Parcelable.Creator<ServiceRequest> = object : Parcelable.Creator<ServiceRequest> {
            override fun createFromParcel(parcel: Parcel): ServiceRequest = ServiceRequest(
                    parcel.readInt(),
                    parcel.readInt()
            )
            override fun newArray(size: Int): Array<ServiceRequest?> = arrayOfNulls(size)
        }
    }
    override fun describeContents() = 0
    /**
     * Order matters here: pet_id is written first because createFromParcel passes the first int it
     * reads to pet_id.
     */
    override fun writeToParcel(out: Parcel, flags: Int) = with(out) {
        writeInt(pet_id)
        writeInt(service_id)
    }
}

/*
 * Carries a schedule's id, its begin text, a Vet and a checked flag across a Parcel. The creator
 * reads the fields in exactly the order writeToParcel emits them, so adding a field means changing
 * both methods in step.
 */
package gartetor.com.br.kotlinbaseapp.models

import android.os.Parcel
import android.os.Parcelable

data class Schedule(
        var id : Int? = null,
        var begin : String? = null,
        var user : Vet? = null,
        var isChecked: Boolean? = false
) : Parcelable {
    companion object {
        @JvmField val CREATOR: Parcelable.Creator<Schedule> = object : Parcelable.Creator<Schedule> {
            override fun createFromParcel(parcel: Parcel): Schedule = Schedule(
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else Vet.CREATOR.createFromParcel(parcel),
                    if (parcel.readInt() != 0) parcel.readInt() != 0 else null
                    )
            override fun newArray(size: Int): Array<Schedule?> = arrayOfNulls(size)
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
            writeString(begin)
            val currentUser = user
            if (currentUser == null) {
                writeInt(0)
            } else {
                writeInt(1)
                // The Vet writes its own fields inline, right after the flag and with no length
                // prefix, so its reader must consume exactly what it wrote.
                currentUser.writeToParcel(this, flags)
            }
            val checked = isChecked
            if (checked == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(if (checked) 1 else 0)
            }
        }
    }
}

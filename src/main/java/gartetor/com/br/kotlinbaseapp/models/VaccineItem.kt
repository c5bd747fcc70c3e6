/*
 * Holds one vaccination record, including an optional pet, vaccine and appointment, a row type and
 * a header name, and flattens it into an Android Parcel and back. writeToParcel and
 * CREATOR.createFromParcel must handle the fields in the same order. Each nullable number, flag or
 * nested object is written as a 0/1 presence int, followed by its value only when present.
 */
package gartetor.com.br.kotlinbaseapp.models

import android.os.Parcel
import android.os.Parcelable

data class VaccineItem(
    var id: Int? = null,
    var vaccine_id: Int? = null,
    var available_at: String? = null,
    var done_at: String? = null,
    var can_request: Boolean? = null,
    var dose: Int? = null,
    var batch: String? = null,
    var chip: String? = null,
    var pet : Pet? = null,
    var vaccine: Vaccine? = null,
    var appointment : Schedule? = null,
    var type: Int = TYPE_REGULAR,
    var headerName: String? = null): Parcelable
{
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<VaccineItem> {
            override fun createFromParcel(source: Parcel): VaccineItem {
                // Reads fields in exactly the order writeToParcel wrote them. A presence int of 0
                // skips the value read, so a null id consumes one int and a set id consumes two.
                return VaccineItem(
                    if (source.readInt() == 0) null else source.readInt(),
                    if (source.readInt() == 0) null else source.readInt(),
                    source.readString(),
                    source.readString(),
                    if (source.readInt() == 0) null else source.readInt() != 0,
                    if (source.readInt() == 0) null else source.readInt(),
                    source.readString(),
                    source.readString(),
                    if (source.readInt() == 0) null else Pet.CREATOR.createFromParcel(source),
                    if (source.readInt() == 0) null else Vaccine.CREATOR.createFromParcel(source),
                    if (source.readInt() == 0) null else Schedule.CREATOR.createFromParcel(source),
                    source.readInt(),
                    source.readString()
                )
            }

            override fun newArray(size: Int): Array<VaccineItem?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * These are the row kinds kept in type; a new VaccineItem is TYPE_REGULAR unless another
         * type is passed.
         */
        val TYPE_REGULAR = 0
        val TYPE_HEADER = 1
        val TYPE_SERVICE = 2
        val TYPE_SHOW_ALL = 3
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        if (id == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeInt(id!!)
        }
        if (vaccine_id == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeInt(vaccine_id!!)
        }
        writeString(available_at)
        writeString(done_at)
        if (can_request == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeInt((if (can_request!!) 1 else 0))
        }
        if (dose == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeInt(dose!!)
        }
        writeString(batch)
        writeString(chip)

        if (pet == null) {
            writeInt(0)
        } else {
            writeInt(1)
            pet!!.writeToParcel(dest, flags)
        }

        if (vaccine == null) {
            writeInt(0)
        } else {
            writeInt(1)
            vaccine!!.writeToParcel(dest, flags)
        }

        if (appointment == null) {
            writeInt(0)
        } else {
            writeInt(1)
            appointment!!.writeToParcel(dest, flags)
        }
        writeInt(type)
        writeString(headerName)
    }
}

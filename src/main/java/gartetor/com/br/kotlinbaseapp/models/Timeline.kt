/*
 * Timeline carries three optional lists, planned vaccine items, completed vaccine items and pets,
 * as a BaseResponse that can also travel between Android components as a Parcelable. writeToParcel
 * encodes the lists in the fixed order plan, done, pets, and CREATOR.createFromParcel reads them
 * back in that same order, so a change to one method must be mirrored in the other. Each element
 * is written and read by its own type's parcel code.
 */
package gartetor.com.br.kotlinbaseapp.models

import gartetor.com.br.kotlinbaseapp.utils.BaseResponse
import android.os.Parcel
import android.os.Parcelable

data class Timeline(var plan: ArrayList<VaccineItem>? = null,
                    var done: ArrayList<VaccineItem>? = null,
                    var pets: ArrayList<Pet>? = null) : BaseResponse(), Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A null list is written as a single 0 flag, while an empty list becomes 1 then size 0, so
        // null and empty stay distinct after the round trip.
        if (plan == null)
            parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeInt(plan!!.size)
            plan!!.forEach {
                it.writeToParcel(parcel, flags)
            }
        }
        if (done == null)
            parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeInt(done!!.size)
            done!!.forEach {
                it.writeToParcel(parcel, flags)
            }
        }
        if (pets == null)
            parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeInt(pets!!.size)
            pets!!.forEach {
                it.writeToParcel(parcel, flags)
            }
        }
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which the Android framework looks up when
         * unparceling.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<Timeline> {
            override fun createFromParcel(parcel: Parcel): Timeline {
                val plan: ArrayList<VaccineItem>?
                val done: ArrayList<VaccineItem>?
                val pets: ArrayList<Pet>?
                if (parcel.readInt() == 0)
                    plan = null
                else {
                    // The size read here sets how many element records follow, so a wrong count
                    // would shift every later read.
                    val size = parcel.readInt()
                    plan = ArrayList(size)
                    for (i in 0 until size) {
                        plan.add(VaccineItem.CREATOR.createFromParcel(parcel))
                    }
                }
                if (parcel.readInt() == 0)
                    done = null
                else {
                    val size = parcel.readInt()
                    done = ArrayList(size)
                    for (i in 0 until size) {
                        done.add(VaccineItem.CREATOR.createFromParcel(parcel))
                    }
                }
                if (parcel.readInt() == 0)
                    pets = null
                else {
                    val size = parcel.readInt()
                    pets = ArrayList(size)
                    for (i in 0 until size) {
                        pets.add(Pet.CREATOR.createFromParcel(parcel))
                    }
                }
                return Timeline(plan, done, pets)
            }

            // Supplies typed arrays for the framework when unparceling arrays of Timeline.
            override fun newArray(size: Int): Array<Timeline?> {
                return arrayOfNulls(size)
            }
        }
    }
}

/*
 * Pet record that is both a BaseResponse subtype and Parcelable. writeToParcel flattens the fields
 * in declaration order, and CREATOR.createFromParcel reads them back in that same order, so the
 * two must be edited together. Nullable numbers, booleans, the breed and the four lists each get a
 * presence int before their value, while strings rely on Parcel's own null handling. Nested Breed,
 * Vaccine, VaccineItem and ServiceItem values go through their own parcel methods.
 */
package gartetor.com.br.kotlinbaseapp.models

import gartetor.com.br.kotlinbaseapp.utils.BaseResponse
import android.os.Parcel
import android.os.Parcelable

data class Pet(
        var id: Int? = null,
        var can_delete: Boolean? = null,
        var breed_id: Int? = null,
        var guardian_id: Int? = null,
        var name: String? = null,
        var weight: String? = null,
        var birth: String? = null,
        var gender: String? = null,
        var breed: Breed? = null,
        var puppy: Boolean? = false,
        var cupet: String? = null,

        var can_services: ArrayList<Vaccine>? = null,
        var done_vaccinations: ArrayList<VaccineItem>? = null,
        var current_vaccinations: ArrayList<VaccineItem>? = null,
        var orders: ArrayList<ServiceItem>? = null

):BaseResponse(), Parcelable{

    // Nullable values are written with a leading presence flag (0 = null, 1 = present); lists also carry their size.
    companion object CREATOR : Parcelable.Creator<Pet> {
        /**
         * Rebuilds a Pet positionally: each argument consumes exactly what writeToParcel emitted
         * for the matching field, so one read out of order shifts every later field.
         */
        override fun createFromParcel(parcel: Parcel): Pet {
            // Example: a null id reads flag 0 and stops, while id 5 reads 1 then 5. A two-item
            // list reads 1, size 2, then two nested records. An empty list reads 1 and 0 and comes
            // back empty rather than null.
            return Pet(
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else { parcel.readInt() != 0 },
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else Breed.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else { parcel.readInt() != 0 },
                parcel.readString(),
            if (parcel.readInt() == 0) null else parcel.readInt().let { size -> ArrayList<Vaccine>(size).apply { for (x in 0 until size) add(Vaccine.CREATOR.createFromParcel(parcel)) } },
            if (parcel.readInt() == 0) null else parcel.readInt().let { size -> ArrayList<VaccineItem>(size).apply { for (x in 0 until size) add(VaccineItem.CREATOR.createFromParcel(parcel)) } },
            if (parcel.readInt() == 0) null else parcel.readInt().let { size -> ArrayList<VaccineItem>(size).apply { for (x in 0 until size) add(VaccineItem.CREATOR.createFromParcel(parcel)) } },
            if (parcel.readInt() == 0) null else parcel.readInt().let { size -> ArrayList<ServiceItem>(size).apply { for (x in 0 until size) add(ServiceItem.CREATOR.createFromParcel(parcel)) } }
            )
        }

        /**
         * Part of Parcelable.Creator; every slot starts null.
         */
        override fun newArray(size: Int): Array<Pet?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The field order here is the format shared with createFromParcel; flags pass unchanged to
     * nested writers.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (id == null){
            parcel.writeInt(0)
        }else{
            parcel.writeInt(1)
            parcel.writeInt(id!!)
        }
        if (can_delete == null){
            parcel.writeInt(0)
        }else{
            parcel.writeInt(1)
            // Booleans travel as ints, 1 for true and 0 for false, and are read back with != 0.
            parcel.writeInt(if (can_delete!!) 1 else 0)
        }
        if (breed_id == null){
            parcel.writeInt(0)
        }else{
            parcel.writeInt(1)
            parcel.writeInt(breed_id!!)
        }
        if (guardian_id == null){
            parcel.writeInt(0)
        }else{
            parcel.writeInt(1)
            parcel.writeInt(guardian_id!!)
        }
        parcel.writeString(name)
        parcel.writeString(weight)
        parcel.writeString(birth)
        parcel.writeString(gender)
        // Breed.CREATOR must consume exactly what Breed.writeToParcel writes, or the fields after
        // it misalign.
        if (breed == null){
            parcel.writeInt(0)
        }else{
            parcel.writeInt(1)
            breed?.writeToParcel(parcel, flags)
        }
        // puppy defaults to false in the constructor, but an explicit null still round-trips as
        // null through this flag.
        if (puppy == null){
            parcel.writeInt(0)
        }else{
            parcel.writeInt(1)
            parcel.writeInt(if (puppy!!) 1 else 0)
        }
        parcel.writeString(cupet)

        if (can_services == null){
            parcel.writeInt(0)
        }else{
            parcel.writeInt(1)
            // The count precedes the items so the reader knows how many nested records to pull;
            // the next three lists share this layout.
            parcel.writeInt(can_services!!.size)
            can_services?.forEach { vaccine ->
                vaccine.writeToParcel(parcel, flags)
            }
        }

        if (done_vaccinations == null){
            parcel.writeInt(0)
        }else{
            parcel.writeInt(1)
            parcel.writeInt(done_vaccinations!!.size)
            done_vaccinations?.forEach { vaccine ->
                vaccine.writeToParcel(parcel, flags)
            }
        }

        if (current_vaccinations == null){
            parcel.writeInt(0)
        }else{
            parcel.writeInt(1)
            parcel.writeInt(current_vaccinations!!.size)
            current_vaccinations?.forEach { vaccine ->
                vaccine.writeToParcel(parcel, flags)
            }
        }

        if (orders == null){
            parcel.writeInt(0)
        }else{
            parcel.writeInt(1)
            parcel.writeInt(orders!!.size)
            // These are ServiceItem records, restored with ServiceItem.CREATOR.
            orders?.forEach { vaccine ->
                vaccine.writeToParcel(parcel, flags)
            }
        }
    }
}

/*
 * Card response model that can also pass between Android components as a Parcelable. writeToParcel
 * and CREATOR.createFromParcel must handle the nine fields in the same order, and each nullable
 * Int is preceded by a presence flag.
 */
package gartetor.com.br.kotlinbaseapp.models

import gartetor.com.br.kotlinbaseapp.utils.BaseResponse
import android.os.Parcel
import android.os.Parcelable

data class CreditCard(
    val token: String?,
    val brand: String?,
    val holder_name: String?,
    val number: String?,
    val month: Int?,
    val year: Int?,
    val customer_id: String?,
    val status: String? = null,
    val id: Int? = null
) : BaseResponse(), Parcelable {

  override fun describeContents(): Int = 0

  // Nullable ints are written as a presence flag (0/1) followed by the value
  override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
    writeString(token)
    writeString(brand)
    writeString(holder_name)
    writeString(number)
    if (month == null) {
      writeInt(0)
    } else {
      writeInt(1)
      writeInt(month)
    }
    if (year == null) {
      writeInt(0)
    } else {
      writeInt(1)
      writeInt(year)
    }
    writeString(customer_id)
    writeString(status)
    if (id == null) {
      writeInt(0)
    } else {
      writeInt(1)
      writeInt(id)
    }
  }

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<CreditCard> {
      override fun createFromParcel(parcel: Parcel): CreditCard = with(parcel) {
        // Arguments are read in write order. For each flagged Int, the first readInt is the flag,
        // and the value is read only when the flag is non-zero, so a 0 flag gives null without
        // consuming another int.
        CreditCard(
            readString(),
            readString(),
            readString(),
            readString(),
            if (readInt() == 0) null else readInt(),
            if (readInt() == 0) null else readInt(),
            readString(),
            readString(),
            if (readInt() == 0) null else readInt()
        )
      }

      // Returns an all-null array of the requested size.
      override fun newArray(size: Int): Array<CreditCard?> = arrayOfNulls(size)
    }
  }
}

/*
 * Carries the dial screen's state through a Parcel: platform readiness, name and version, error
 * texts, the entered PIN, a user hint and a CdrItem. writeToParcel flattens it, and the CREATOR
 * companion rebuilds it through the Parcel constructor.
 */
package ru.ixsarix.xiphone

import android.os.Parcel
import android.os.Parcelable

class DialInfo(var platformReady: Boolean = false,
               var platformName: String = "",
               var platformVersion: Int = 0,
               var platformError: String = "",
               var tariffError: String = "",
               var dialPIN: String = "",
               var pinError: String = "",
               var userHint: String = "",
               val dialCdr: CdrItem = CdrItem())
    : Parcelable {

    /**
     * Reads the fields in exactly the order writeToParcel writes them, since a mismatch would
     * shift every later field. A null string becomes an empty one, and a missing CdrItem becomes a
     * fresh default.
     */
    constructor(parcel: Parcel): this(
        parcel.readByte() != 0.toByte(),
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readParcelable(CdrItem::class.java.classLoader) ?: CdrItem()
    )

    override fun writeToParcel(outParcel: Parcel, flags: Int) {
        // The Boolean travels as a byte, 1 or 0, and any nonzero byte reads back as true.
        outParcel.writeByte((if (platformReady) 1 else 0).toByte())
        outParcel.writeString(platformName)
        outParcel.writeInt(platformVersion)
        outParcel.writeString(platformError)
        outParcel.writeString(tariffError)
        outParcel.writeString(dialPIN)
        outParcel.writeString(pinError)
        outParcel.writeString(userHint)
        outParcel.writeParcelable(dialCdr, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DialInfo> {
        override fun createFromParcel(parcel: Parcel): DialInfo {
            return DialInfo(parcel)
        }

        override fun newArray(size: Int): Array<DialInfo?> {
            return arrayOfNulls(size)
        }
    }
}

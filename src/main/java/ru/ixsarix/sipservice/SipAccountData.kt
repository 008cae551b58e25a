/*
 * Account settings (user, password, host, port, STUN server) that are passed between components as
 * a Parcel; port defaults to 5060, the standard SIP port, and stun defaults to empty.
 */
package ru.ixsarix.sipservice

import android.os.Parcel
import android.os.Parcelable

class SipAccountData(
    val user: String,
    val pass: String,
    val host: String,
    val port: Long = 5060,
    val stun: String = "",
): Parcelable {

    /**
     * Reads the fields in the order they were written, and any null string read becomes empty, so
     * the non-null properties always hold a value.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readLong(),
        parcel.readString() ?: ""
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(user)
        parcel.writeString(pass)
        parcel.writeString(host)
        parcel.writeLong(port)
        parcel.writeString(stun)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * This named companion serves as the CREATOR object that the Parcelable contract requires.
     */
    companion object CREATOR : Parcelable.Creator<SipAccountData> {
        override fun createFromParcel(parcel: Parcel): SipAccountData {
            return SipAccountData(parcel)
        }

        override fun newArray(size: Int): Array<SipAccountData?> {
            return arrayOfNulls(size)
        }
    }

}

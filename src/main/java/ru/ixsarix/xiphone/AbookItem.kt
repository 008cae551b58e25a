/*
 * Parses one "name=addr" address book string into name and address, and parcels itself as that
 * same string.
 */
package ru.ixsarix.xiphone

import android.os.Parcel
import android.os.Parcelable

data class AbookItem(
    val item: String
): Parcelable {
    var name: String = ""
        private set
    var addr: String = ""
        private set
    init {
        // "name=addr"; everything after the first '=' belongs to the address
        val split = item.split('=')
        // Without '=' both fields stay empty and toString then yields "=".
        if(split.size > 1) {
            name = split[0]
            addr = split.subList(1, split.size).joinToString("=")
        }
    }

    /**
     * A null string read from the parcel becomes an empty item.
     */
    constructor(parcel: Parcel) : this(parcel.readString()?: "") {
    }

    override fun toString() = "${name}=${addr}"

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(toString())
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AbookItem> {
        override fun createFromParcel(parcel: Parcel): AbookItem {
            return AbookItem(parcel)
        }

        override fun newArray(size: Int): Array<AbookItem?> {
            return arrayOfNulls(size)
        }
    }
}

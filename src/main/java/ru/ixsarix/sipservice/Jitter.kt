/*
 * Holds three integer jitter figures (max, mean, min) and carries them across an Android Parcel,
 * writing and reading them in that fixed order; toString gives a one-line summary for logs.
 */
package ru.ixsarix.sipservice

import android.os.Parcel
import android.os.Parcelable

class Jitter(private val max: Int,
             private val mean: Int,
             private val min: Int) : Parcelable {

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<Jitter> = object : Parcelable.Creator<Jitter> {

            override fun createFromParcel(parcel: Parcel): Jitter {
                return Jitter(parcel)
            }

            override fun newArray(size: Int): Array<Jitter?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(max)
        parcel.writeInt(mean)
        parcel.writeInt(min)
    }

    /**
     * Reads the ints in the order writeToParcel wrote them, so changing either order would
     * silently swap the fields.
     */
    private constructor(parcel: Parcel) : this(parcel.readInt(), parcel.readInt(), parcel.readInt())

    override fun toString(): String {
        return "max:$max mean:$mean min:$min"
    }

    override fun describeContents(): Int {
        return 0
    }

}

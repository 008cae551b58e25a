/*
 * Bundles RTP stream counters (packets, discards, losses, reorders, duplicates) with optional
 * jitter stats and sends them through a Parcel. The five ints go first, then the nested Jitter,
 * which is parceled by its own CREATOR.
 */
package ru.ixsarix.sipservice

import android.os.Parcel
import android.os.Parcelable

class RtpStreamStats(
    val pkts: Int,
    val discard: Int,
    val loss: Int,
    val reorder: Int,
    val dup: Int,
    val jitter: Jitter?
) : Parcelable {

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<RtpStreamStats> = object : Parcelable.Creator<RtpStreamStats> {

            override fun createFromParcel(parcel: Parcel): RtpStreamStats {
                return RtpStreamStats(parcel)
            }

            override fun newArray(size: Int): Array<RtpStreamStats?> {
                return arrayOfNulls(size)
            }
        }

    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(pkts)
        parcel.writeInt(discard)
        parcel.writeInt(loss)
        parcel.writeInt(reorder)
        parcel.writeInt(dup)
        // writeParcelable also accepts a null jitter and writes a marker that readParcelable turns
        // back into null.
        parcel.writeParcelable(jitter, 0)
    }

    private constructor(parcel: Parcel) :
            this(parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt(),
                parcel.readInt(), parcel.readParcelable(Jitter::class.java.classLoader)
            )

    override fun toString(): String {
        return "pkt:$pkts discard:$discard loss:$loss reorder:$reorder dup:$dup jitter:{$jitter}"
    }

    override fun describeContents(): Int {
        return 0
    }

}

/*
 * A call detail record holds the calling and called numbers, tariff and balance values, and call
 * timing. It can be passed between Android components as a Parcel and exported as a JSON object.
 * The Parcel constructor and writeToParcel must keep the same field order.
 */
package ru.ixsarix.xiphone

import android.os.Parcel
import android.os.Parcelable
import android.text.format.DateFormat
import org.json.JSONObject
import java.util.Date

data class CdrItem(var time: Long = 0,
                        var numA: String = "",
                        var numB: String = "",
                        var incoming: Boolean = false,
                        var callType: Int = 0,
                        var tariffZone: Int = -1,
                        var tariffCost: Int = -1,
                        var tariffInterval: Int = -1,
                        var account: Long = -1,
                        var initialBalance: Int = -1,
                        var finalBalance: Int = -1,
                        var callCost: Int = 0,
                        var duration: Int = 0,
                        var connectTime: Long = 0,
                        var connectDuration: Int = 0,
						var hangupStatus: Int = 0,
						var reason: String = "") : Parcelable
{
	// Reads the values in exactly the order and types that writeToParcel writes them, so
	// reordering either side breaks decoding; null strings become "".
	constructor(parcel: Parcel) : this(
		parcel.readLong(),
		parcel.readString() ?: "",
		parcel.readString() ?: "",
		parcel.readInt() != 0,
		parcel.readInt(),
		parcel.readInt(),
		parcel.readInt(),
		parcel.readInt(),
		parcel.readLong(),
		parcel.readInt(),
		parcel.readInt(),
		parcel.readInt(),
		parcel.readInt(),
		parcel.readLong(),
		parcel.readInt(),
		parcel.readInt(),
		parcel.readString() ?: "")


	override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel)
	{
		writeLong(time)
		writeString(numA)
		writeString(numB)
		// The Boolean is stored as 1 or 0, and the reading side treats any nonzero value as true.
		writeInt(if(incoming) 1 else 0)
		writeInt(callType)
		writeInt(tariffZone)
		writeInt(tariffCost)
		writeInt(tariffInterval)
		writeLong(account)
		writeInt(initialBalance)
		writeInt(finalBalance)
		writeInt(callCost)
		writeInt(duration)
		writeLong(connectTime)
		writeInt(connectDuration)
		writeInt(hangupStatus)
		writeString(reason)
	}


	fun toJSON(id: Long): JSONObject
	{
		val res = JSONObject()
		res.put("id", id)
		// connectTime is taken as epoch milliseconds and formatted in the device's default time
		// zone.
		res.put("cdt", DateFormat.format("yyyy-MM-dd HH:mm:ss", Date(connectTime)))
		res.put("dur", connectDuration)
		res.put("num", numB)
		// Incoming calls report -1 here in place of their callType.
		res.put("ct", if(incoming) -1 else callType)
		res.put("hs", hangupStatus)
		// The card block is added for any nonzero account, including the default -1.
		if(account != 0L)
		{
			val card = JSONObject()
			card.put("chip", 0)
			card.put("vndr", 8)
			card.put("cnum", account)
			card.put("bal", finalBalance)
			card.put("deb", callCost)
			// The cost is callCost divided by 100 as a float, so 250 gives 2.5, while "deb" keeps
			// the raw 250.
			card.put("cost", callCost/100f)
			res.put("Card", card)
		}
		return res
	}


	override fun describeContents(): Int = 0


	companion object CREATOR: Parcelable.Creator<CdrItem>
	{
		override fun createFromParcel(parcel: Parcel) = CdrItem(parcel)

		override fun newArray(size: Int): Array<CdrItem?> = arrayOfNulls(size)
	}
}

/*
 * Holds the address book as a list of AbookItem entries and converts it to and from a string set,
 * a JSON array of strings and a Parcel. Both string-based constructors drop entries whose address
 * parses as empty, and toStringSet turns the list back into "name=addr" strings.
 */
package ru.ixsarix.xiphone

import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import org.json.JSONArray

class Abook: Parcelable {
    var items: MutableList<AbookItem> = mutableListOf<AbookItem>()
        private set

    constructor()

    constructor(list: Set<String>) {
        val tmpList = list.map {
            AbookItem(it)
        }.filter {
            it.addr.isNotEmpty()
        }
        if(tmpList.isNotEmpty()) {
            items = tmpList as MutableList<AbookItem>
        }
    }

    constructor(list: JSONArray) {
        val tmpList = mutableListOf<AbookItem>()
        for(i in 0..<list.length()) {
            val item = AbookItem(list.getString(i))
            if(item.addr.isNotEmpty()) {
                tmpList.add(item)
            }
        }
        if(tmpList.isNotEmpty()) {
            items = tmpList
        }
    }

    /**
     * Reads what writeToParcel wrote with writeList, in the same order; from API 33 the element
     * class is passed explicitly.
     */
    constructor(parcel: Parcel) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            parcel.readList(items, AbookItem::class.java.classLoader, AbookItem::class.java)
        } else {
            parcel.readList(items, AbookItem::class.java.classLoader)
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeList(items)
    }

    fun toStringSet(): Set<String> {
        val tmpSet = mutableSetOf<String>()
        // Entries with equal text collapse into one string in the set.
        items.forEach { tmpSet.add(it.toString()) }
        return tmpSet
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Abook> {
        override fun createFromParcel(parcel: Parcel): Abook {
            return Abook(parcel)
        }

        override fun newArray(size: Int): Array<Abook?> {
            return arrayOfNulls(size)
        }
    }
}

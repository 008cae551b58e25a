package ru.ixsarix.xiphone

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONArray
import ru.ixsarix.utils.Logger

class Redirect() : Parcelable {
    val logTag = "xiPhone.Redirect"
    val logger: Logger? = XiPhoneApp.getLogger()

    var rules: List<RedirectRule> = emptyList()
        private set

    /**
     * Creates a new instance of class Redirect from JSON.
     *
     * @param list JSON array with rules
     */
    constructor(list: JSONArray) : this() {
        val arr = mutableListOf<RedirectRule>()
        for (i in 0 until list.length()) {
            try {
                val srcRule = list.getString(i)
                logger?.d(logTag, "load: $srcRule")
                val rule = RedirectRule(srcRule)
                if (rule.template.isNotEmpty()) arr.add(rule)
                else logger?.d(logTag, "  -> empty")
            } catch (e: Exception) {
                logger?.d(logTag, "" + e.message)
            }
        }
        if (arr.size > 0) {
            arr.sortBy { it.priority }
            rules = arr
            logger?.d(logTag, "== ${rules.size}")
        }
    }

    /**
     * Creates a new instance of class Redirect from a set of strings.
     *
     * @param list set of rules
     */
    constructor(list: Set<String>) : this() {
        val arr = mutableListOf<RedirectRule>()
        for (srcRule in list) {
            try {
                logger?.d(logTag, "load: $srcRule")
                val rule = RedirectRule(srcRule)
                if (rule.template.isNotEmpty()) arr.add(rule)
                else logger?.d(logTag, "  -> empty")
            } catch (e: Exception) {
                logger?.d(logTag, "" + e.message)
            }
        }
        if (arr.size > 0) {
            arr.sortBy { it.priority }
            rules = arr
            logger?.d(logTag, "== ${rules.size}")
        }
    }

    /**
     * Creates a new instance of class Redirect from parcel.
     */
    constructor(parcel: Parcel) : this() {
        val arr = mutableListOf<RedirectRule>()
        parcel.readList(arr, RedirectRule::class.java.classLoader)
        rules = arr
    }

    /**
     * Writes class to parcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeList(rules)
    }

    /**
     * Converts redirection rules to a set of strings.
     */
    fun toStringSet(): Set<String> {
        val arr = mutableSetOf<String>()
        for (rule in rules) {
            arr.add(rule.toString())
        }
        return arr
    }

    /**
     * Process a number using redirection rules.
     *
     * @param inpNum    input number
     * @param callType  call type
     */
    fun process(inpNum: String, callType: Int = -1): String {
        logger?.d(logTag, "process: $inpNum")
        val ct = if (callType < 0) 0 else (1 shl callType)
        rules.forEach {
            if ((ct == 0) || ((it.callTypes and ct) != 0)) {
                try {
                    val res = it.process(inpNum)
                    if (res.fired) {
                        logger?.d(logTag, "  -> ${res.output} [${it}]")
                        return res.output
                    }
                } catch (e: Exception) {
                    logger?.d(logTag, "  $it" + e.message)
                }
            }
        }
        logger?.d(logTag, "  -> no match")
        return ""
    }

    /**
     * Describes the kinds of special objects contained in this
     * Parcelable's marshaled representation.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Makes possible create transferable between applications object.
     */
    companion object CREATOR : Parcelable.Creator<Redirect> {
        override fun createFromParcel(parcel: Parcel) = Redirect(parcel)

        override fun newArray(size: Int): Array<Redirect?> = arrayOfNulls(size)
    }
}

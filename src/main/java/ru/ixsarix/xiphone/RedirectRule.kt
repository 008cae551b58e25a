/*
 * Parses one redirection rule of the form "2^template^prefix" and rewrites a phone number with it.
 * The constructor splits the template into a digit pattern plus -L, -H, -T and -P flags, and the
 * prefix into -R and -Z flags, throwing on any malformed part. process checks the common head,
 * then one alternative, then the length limit, and only then builds the output from the prefix and
 * the number. toString rebuilds the rule text from the parsed fields, and parceling sends that
 * text and parses it again. Redirect sorts rules by priority and tests callTypes as a bitmask
 * against 1 shl callType.
 */
package ru.ixsarix.xiphone

import android.os.Parcel
import android.os.Parcelable

/**
 * Because rule is the only primary constructor parameter, data class equality and hashing compare
 * just the source text, not the parsed fields.
 */
data class RedirectRule(val rule: String) : Parcelable {

    data class Result(
        var fired: Boolean = false,
        var input: String = "",
        var output: String = "",
        var error: String = ""
    )

    var template = ""
        private set
    private var commonHead = ""
    private var alternatives = listOf<String>()
    var prefix = ""
        private set
    private var plusL = false
    private var minusL = false
    private var flagL = false
    private var valL = 0
    private var flagH = false
    private var valH = 0
    var callTypes = 0
        private set
    var priority = 0
        private set
    private var flagR = false
    private var valR = 0
    private var flagZ = false
    private var valZ = 0

    init {
        val fields = rule.split('^')
        if (fields.size != 3) throw Exception("bad format, must be 3 field")
        if (fields[0].toInt() != 2) throw Exception("bad rule type, only type 2 supported")
        // Only a dash followed by a capital letter starts a flag, so range dashes survive:
        // "8(910-919)-L11-T1" splits into "8(910-919)", "L11" and "T1".
        val templateParts = fields[1].split(Regex("-(?=[A-Z])"))
        template = templateParts[0]
        var alternativesText = template
        for (i in 1 until templateParts.size) {
            // The lookahead in the split guarantees each later part begins with its capital
            // letter, so index 0 always exists.
            val flag = templateParts[i][0]
            var value = templateParts[i].substring(1)
            val sign = value.lastOrNull()
            if (flag == 'L' && (sign == '+' || sign == '-')) {
                value = value.take(value.length - 1)
                if (sign == '+') plusL = true
                else if (sign == '-') minusL = true
            }
            val x = value.toIntOrNull() ?: 0
            // A missing or non-numeric value reads as 0 here, which T and H accept but L and P
            // reject.
            if (flag != 'T' && flag != 'H' && x == 0) throw Exception("no value for $flag-flag [${templateParts[i]}]")
            when (flag) {
                'L' -> { flagL = true; valL = x }
                'H' -> { flagH = true; valH = x }
                'T' -> { callTypes = callTypes or (1 shl x) }
                'P' -> { priority = x }
                else -> throw Exception("$flag] for template")
            }
        }
        // The check runs on the whole template before the parentheses are split off, so the head
        // and the alternatives share one alphabet: digits, '-', ',', '(' and ')'.
        if (alternativesText.find { (it !in '0'..'9') && (it != '-') && (it != ',') && (it != '(') && (it != ')') } != null) {
            throw Exception("illegal character [${alternativesText.find { (it !in '0'..'9') && (it != '-') && (it != ',') && (it != '(') && (it != ')') }}] in template")
        }
        // common head before '(' is kept apart, alternatives are inside the parentheses
        if (alternativesText.indexOf('(') >= 0) {
            commonHead = alternativesText.substringBefore('(')
            alternativesText = alternativesText.substringAfter('(').substringBefore(')')
        }
        alternatives = alternativesText.split(',')
        alternatives.forEach {
            if (it.indexOf('-') >= 0) {
                val i = it.substringBefore('-')
                val j = it.substringAfter('-')
                if (i.isEmpty() || j.isEmpty()) throw Exception("empty interval parts [${it}]")
                if (i.length != j.length) throw Exception("different lengths of interval parts [${it}]")
                // Equal lengths make plain string comparison, here and in process, agree with
                // numeric order, e.g. "910" <= "919".
                if (i > j) throw Exception("part 1 more than part 2 [${it}]")
            }
        }
        // Every dash splits the prefix, so the prefix itself cannot contain '-'; flag values must
        // be numeric and non-zero, or toInt or the check throws.
        val prefixParts = fields[2].split('-')
        prefix = prefixParts[0]
        for (i in 1 until prefixParts.size) {
            val flag = prefixParts[i][0]
            val value = prefixParts[i].substring(1)
            val x = value.toInt()
            if (x == 0) throw Exception("no value for $flag-flag [${prefixParts[i]}]")
            when (flag) {
                'R' -> { flagR = true; valR = x }
                'Z' -> { flagZ = true; valZ = x }
                else -> throw Exception("$flag] for prefix")
            }
        }
    }

    /**
     * Creates a new instance of class RedirectRule from parcel.
     */
    constructor(parcel: Parcel) : this(parcel.readString() ?: "")

    /**
     * Converts redirection rule into string.
     */
    override fun toString(): String {
        var tmpl = template
        // Flags are written back only when set with a positive value, and T only for bits 0 to 7,
        // so the text follows the format init parses.
        if (flagL && (valL > 0)) tmpl += "-L$valL" + (if (plusL) "+" else if (minusL) "-" else "")
        if (flagH) tmpl += "-H$valH"
        if (callTypes > 0) {
            for (i in 0..7) {
                if ((callTypes and (1 shl i)) != 0) tmpl += "-T$i"
            }
        }
        if (priority > 0) tmpl += "-P$priority"
        var pref = prefix
        if (flagR && (valR > 0)) pref += "-R$valR"
        if (flagZ && (valZ > 0)) pref += "-Z$valZ"

        return "2^$tmpl^$pref"
    }

    /**
     * Writes class to parcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The rule travels as its rebuilt text, and createFromParcel parses it again through the
        // primary constructor.
        parcel.writeString(toString())
    }

    /**
     * Describes the kinds of special objects contained in this
     * Parcelable's marshaled representation.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Process a number using redirection rule.
     *
     * @param inpNum    input number
     */
    fun process(inpNum: String): Result {
        val res = Result(input = inpNum, output = inpNum)
        var inp = inpNum
        if (commonHead.isNotEmpty()) {
            // If the input is shorter than the common head, only its available digits are compared
            // and inp becomes empty, after which only an empty alternative can match.
            val min = minOf(inp.length, commonHead.length)
            if (inp.take(min) != commonHead.take(min)) {
                return res
            }
            inp = inp.substring(min)
        }
        var match = false
        alternatives.forEach {
            var (low, high) = Pair(it, it)
            if (it.indexOf('-') > 0) {
                low = it.substringBefore('-')
                high = it.substringAfter('-')
            }
            // Only the first low.length digits are compared; e.g. alternative "910-919" with
            // remainder "9155550000" takes head "915", which lies in the range.
            if (inp.length >= low.length) {
                val head = inp.take(low.length)
                if (head in low..high) {
                    match = true
                    return@forEach
                }
            }
        }
        if (!match) return res
        // The length limit uses the whole input, not the part left after the head: L11 needs
        // exactly 11 digits, L11+ at least 11, L11- at most 11.
        val inpLength = inpNum.length
        if (flagL) {
            if ((plusL && (inpLength < valL))
                || (minusL && (inpLength > valL))
                || (!plusL && !minusL && (inpLength != valL))
            ) return res
        }
        res.output = if (!flagH) {
            res.output
        } else {
            // -H drops that many leading digits of the input; an input shorter than the cut gives
            // an empty output.
            if ((valH == 0) || (inpNum.length < valH)) "" else inpNum.substring(valH)
        }
        // -R shortens the prefix by the input length: prefix "8" with R11 is kept for a 10-digit
        // input (take(1)) and dropped for an 11-digit one (take(0)).
        var out = if (flagR && (valR > 0)) prefix.take((valR - inpNum.length).coerceAtLeast(0)) else prefix
        out += res.output
        if (flagZ && (valZ > 0) && out.length < valZ) {
            // -Z pads on the right with zeros up to valZ characters; longer outputs are left
            // unchanged.
            out = out.padEnd(valZ, '0')
        }
        res.output = out
        res.fired = true
        return res
    }

    /**
     * Makes possible create transferable between applications object.
     */
    companion object CREATOR : Parcelable.Creator<RedirectRule> {
        override fun createFromParcel(parcel: Parcel) = RedirectRule(parcel)

        override fun newArray(size: Int): Array<RedirectRule?> = arrayOfNulls(size)
    }
}

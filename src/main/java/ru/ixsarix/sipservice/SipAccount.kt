/*
 * Represents one SIP account on the pjsua2 stack. It builds SIP URIs from the account data, tracks
 * registration state from registration callbacks, and keeps calls in a map keyed by pjsua call id.
 * Outgoing calls are refused while that map is non-empty, and a second incoming call is answered
 * busy. Events go to the owning SipService through its log and broadcast methods.
 */
package ru.ixsarix.sipservice

import org.pjsip.pjsua2.Account
import org.pjsip.pjsua2.CallOpParam
import org.pjsip.pjsua2.OnIncomingCallParam
import org.pjsip.pjsua2.OnRegStateParam

class SipAccount(
    private val service: SipService,
    private val data: SipAccountData,
): Account() {

    private val logTag = "SipAccount"

    /**
     * True only while the last registration response had code 200; any other code clears it.
     */
    var isRegistered: Boolean = false
        private set

    /**
     * An empty realm reads back as "*".
     */
    var realm : String = ""
        get() = if (field.isEmpty()) "*" else field

    /**
     * Holds calls by pjsua call id; makeCall will not start a call while this map is non-empty.
     */
    private val calls = HashMap<Int, SipCall>()

    private fun log(msg: String) {
        service.log(logTag, msg)
    }

    private fun logE(msg: String, ex: Exception? = null) {
        service.logE(logTag, msg, ex)
    }

    /**
     * Construct sip account uri from number
     * @return sip uri string
     */
    fun getUri(number: String = ""): String {
        // Example with host H: user "100" gives sip:100@H; an empty user with port 5080 gives
        // sip:H:5080; number "200" gives sip:200@H, while "200@X" stays sip:200@X. The port is
        // added only when user is empty and the port is neither 0 nor 5060.
        return if (number.isEmpty()) {
            val userPart = if (data.user.isNotEmpty()) "${data.user}@" else ""
            val port = if (data.user.isEmpty() && data.port != 0L && data.port != 5060L) ":${data.port}" else ""
            "sip:$userPart${data.host}$port"
        } else if (number.startsWith("sip:")) {
            number
        } else {
            var uri = "sip:$number"
            if (!uri.contains('@'))
                uri += "@${data.host}"
            uri
        }
    }

    // Notification on registration state change.
    override fun onRegState(prm: OnRegStateParam) {
        isRegistered = (prm.code == 200)
        val message = ":reg c=${prm.code} s=${prm.reason} exp=${prm.expiration} uri=${getUri()}"
        service.broadcast(message, logTag, hashMapOf(
            "code" to prm.code.toString(),
            "reason" to prm.reason,
            "localUri" to getUri()
        ))
    }

    fun removeCall(callId: Int) {
        calls[callId]?.also {
            log("Remove call: $callId")
            calls.remove(callId)
        }
    }

    fun getCall(callId: Int): SipCall? {
        return calls[callId]
    }

    fun makeCall(number: String, isVideo: Boolean = false): SipCall? {
        if (calls.size > 0) {
            logE("call already exists")
            return null
        }

        val call = SipCall(service, this)
        call.setVideoParams(isVideo, false)
        val param = CallOpParam()
        var result: SipCall? = null
        try {
            val uri = if (number.startsWith("sip:")) number else getUri(number)
            log("Try call -> $uri v=$isVideo")
            call.makeCall(uri, param)
            // The call is stored only after makeCall returns, so a failed attempt leaves the map
            // unchanged and the method returns null.
            calls[call.info.id] = call
            log("New call: ${call.info.id} ${call.info.callIdString}")
            result = call

        } catch (ex: Exception) {
            logE("Error at makeCall", ex)
        }

        return result
    }

    override fun onIncomingCall(prm: OnIncomingCallParam) {
        val incomingCall = SipCall(service, this, prm.callId)
        calls[prm.callId] = incomingCall
        service.broadcast(":invite ${prm.rdata.wholeMsg}")

        // Only accept one incoming call at a time.
        if (calls.size > 1) {
            log("Decline incoming call: ${prm.callId}")
            service.enqueueDelayedJob ({
                incomingCall.sendBusyHereToIncomingCall()
            }, 100)
            return
        }

        try {
            // Generate ringback -> we're ringing here.
            incomingCall.setVideoParams(true, false)
            log("Sending 180 ringing")
            val callPrm = CallOpParam()
            callPrm.statusCode = 180
            incomingCall.answer(callPrm)

        } catch (e: Exception) {
            logE("Error while getting caller info", e)
        }
    }

}

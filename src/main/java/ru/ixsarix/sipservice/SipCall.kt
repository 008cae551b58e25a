package ru.ixsarix.sipservice

import org.pjsip.pjsua2.Call
import org.pjsip.pjsua2.CallOpParam
import org.pjsip.pjsua2.OnCallMediaStateParam
import org.pjsip.pjsua2.OnCallStateParam
import org.pjsip.pjsua2.pjsip_inv_state

class SipCall : Call {

    private val logTag = "SipCall"
    private val service: SipService
    private val account: SipAccount

    var isVideo = false
        private set
    private var declined = false
    private val time = System.currentTimeMillis()
    private var connectTime = 0L

    constructor(service: SipService, account: SipAccount) : super(account) {
        this.service = service
        this.account = account
    }

    constructor(service: SipService, account: SipAccount, callId: Int) : super(account, callId) {
        this.service = service
        this.account = account
    }

    // Conference video has no source in this build: only the call's own video is set.
    fun setVideoParams(video: Boolean, @Suppress("UNUSED_PARAMETER") videoConference: Boolean) {
        isVideo = video
    }

    fun opParam(statusCode: Int = 0): CallOpParam = CallOpParam(true).also { it.statusCode = statusCode }

    // The call's video setting (setVideoParams) goes into the SDP of the offer and of the answer.
    override fun makeCall(dstUri: String, prm: CallOpParam) = super.makeCall(dstUri, prm.also { it.opt.videoCount = if (isVideo) 1 else 0 })

    override fun answer(prm: CallOpParam) = super.answer(prm.also { it.opt.videoCount = if (isVideo) 1 else 0 })

    // A second incoming call is refused with 486; its states are not reported to the app.
    fun sendBusyHereToIncomingCall() {
        declined = true
        try {
            answer(opParam(486))
        } catch (e: Exception) {
            service.logE(logTag, "Error at busy", e)
        }
    }

    // Reports the call state as ":incoming" (remote party calling, before the answer) or ":call".
    fun reportState() {
        val i = info
        if (i.state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED && connectTime == 0L) connectTime = System.currentTimeMillis()
        val incoming = i.role == 1 && i.state < pjsip_inv_state.PJSIP_INV_STATE_CONNECTING
        service.broadcast("${if (incoming) ":incoming" else ":call"} ${i.stateText}", logTag, hashMapOf(
            "state" to i.state.toString(),
            "status" to i.lastStatusCode.toString(),
            "reason" to i.lastReason,
            "callId" to i.id.toString(),
            "duration" to i.totalDuration.sec.toString(),
            "connectTime" to connectTime.toString(),
            "connectDuration" to i.connectDuration.sec.toString(),
            "time" to time.toString(),
            "localUri" to i.localUri,
            "remoteUri" to i.remoteUri,
        ))
    }

    override fun onCallState(prm: OnCallStateParam) {
        val i = info
        if (!declined) reportState()
        if (i.state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            account.removeCall(i.id)
            delete()
        }
    }

    override fun onCallMediaState(prm: OnCallMediaStateParam) {
        service.broadcast(":media ${if (isVideo) "audio+video" else "audio"}", logTag)
        if (isVideo) service.broadcast(":video", logTag, service.videoSize())
    }
}

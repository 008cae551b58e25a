/*
 * Runs a single pjsua2 endpoint with one account: start builds them and stop tears them down, and
 * codec and video settings are applied to whichever endpoint is live. onStartCommand only queues
 * the Intent on the handler of a private HandlerThread. handle, start, stop, setupCodecs, delayed
 * jobs and the IP-change work of the network callback therefore run one after another on that
 * thread. The state that commands share is endpoint, account and videoQuality. SipCall uses
 * videoSize, broadcast, log and logE of this service, and every call command finds its SipCall
 * through the account by the id in PARAM_CALL_ID.
 */
package ru.ixsarix.sipservice

import android.app.Service
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import org.pjsip.pjsua2.AccountConfig
import org.pjsip.pjsua2.AuthCredInfo
import org.pjsip.pjsua2.CallOpParam
import org.pjsip.pjsua2.EpConfig
import org.pjsip.pjsua2.IpChangeParam
import org.pjsip.pjsua2.TransportConfig
import org.pjsip.pjsua2.pj_qos_flag
import org.pjsip.pjsua2.pjsip_transport_type_e
import ru.ixsarix.sipservice.SipConstants.BROADCAST_MESSAGE
import ru.ixsarix.sipservice.SipConstants.COMMAND_ACCEPT_CALL
import ru.ixsarix.sipservice.SipConstants.COMMAND_CALL_STATUS
import ru.ixsarix.sipservice.SipConstants.COMMAND_GET_CODECS
import ru.ixsarix.sipservice.SipConstants.COMMAND_HANGUP_CALL
import ru.ixsarix.sipservice.SipConstants.COMMAND_HOLD_CALL
import ru.ixsarix.sipservice.SipConstants.COMMAND_MAKE_CALL
import ru.ixsarix.sipservice.SipConstants.COMMAND_SEND_DTMF
import ru.ixsarix.sipservice.SipConstants.COMMAND_SETUP_CODECS
import ru.ixsarix.sipservice.SipConstants.COMMAND_SET_INCOMING_VIDEO
import ru.ixsarix.sipservice.SipConstants.COMMAND_START
import ru.ixsarix.sipservice.SipConstants.COMMAND_START_VIDEO_PREVIEW
import ru.ixsarix.sipservice.SipConstants.COMMAND_STOP
import ru.ixsarix.sipservice.SipConstants.COMMAND_STOP_ALL_VIDEO
import ru.ixsarix.sipservice.SipConstants.COMMAND_STOP_INCOMING_VIDEO
import ru.ixsarix.sipservice.SipConstants.COMMAND_STOP_VIDEO_PREVIEW
import ru.ixsarix.sipservice.SipConstants.PARAM_ACCOUNT_DATA
import ru.ixsarix.sipservice.SipConstants.PARAM_CALL_ID
import ru.ixsarix.sipservice.SipConstants.PARAM_CODECS
import ru.ixsarix.sipservice.SipConstants.PARAM_DTMF
import ru.ixsarix.sipservice.SipConstants.PARAM_NUMBER
import ru.ixsarix.sipservice.SipConstants.PARAM_QOS_DSCP
import ru.ixsarix.sipservice.SipConstants.PARAM_QUALITY
import ru.ixsarix.sipservice.SipConstants.PARAM_VIDEO
import ru.ixsarix.utils.Logger

/**
 * SIP phone service on the pjsua2 API. Every command of SipConstants arrives as an Intent action
 * and runs on the service thread; results go back as "SipMessage" broadcasts with the text in
 * "msg" and every other extra as a String.
 */
class SipService : Service() {

    private val logTag = "SipService"
    /**
     * The one worker thread on which every pjsua2 call of this class is made.
     */
    private val thread = HandlerThread("SipService")
    private lateinit var handler: Handler
    private lateinit var logger: Logger

    /**
     * Null while the service is stopped; start sets it only after libStart has returned.
     */
    private var endpoint: SipEndpoint? = null
    private var account: SipAccount? = null
    /**
     * An index into VIDEO_SIZES, clamped wherever it is read, so an out-of-range quality still
     * picks the nearest size.
     */
    private var videoQuality = 0
    /**
     * Kept so that stop can unregister the callback that watchNetwork registered.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    override fun onCreate() {
        super.onCreate()
        logger = Logger(dataDir, "sipservice")
        // The thread must be started before it has a looper to build the Handler on.
        thread.start()
        handler = Handler(thread.looper)
        log(logTag, "service created")
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // quitSafely still delivers the messages that are already due, this stop among them, so
        // the library is destroyed on its own thread; delayed jobs that are not yet due are
        // dropped.
        handler.post { stop() }
        thread.quitSafely()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null Intent does nothing.
        if (intent != null) handler.post {
            try {
                handle(intent)
            } catch (e: Exception) {
                logE(logTag, "command ${intent.action}", e)
            }
        }
        // The system does not recreate the service after killing it; only a new start command
        // does.
        return START_NOT_STICKY
    }

    private fun handle(intent: Intent) {
        log(logTag, "command: ${intent.action}")
        // The id is -1 when the extra is absent.
        val callId = intent.getIntExtra(PARAM_CALL_ID, -1)
        val video = intent.getBooleanExtra(PARAM_VIDEO, false)
        when (intent.action) {
            // A missing account extra arrives as null, and start then makes the local account.
            COMMAND_START -> start(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    intent.getParcelableExtra(PARAM_ACCOUNT_DATA, SipAccountData::class.java)
                else @Suppress("DEPRECATION") intent.getParcelableExtra(PARAM_ACCOUNT_DATA),
                intent.getShortExtra(PARAM_QOS_DSCP, 0)
            )
            COMMAND_STOP -> stop()
            COMMAND_MAKE_CALL -> {
                val number = intent.getStringExtra(PARAM_NUMBER) ?: ""
                // This also reports ":call failed" when no account exists because start was never
                // run.
                if (account?.makeCall(number, video) == null) broadcast(":call failed $number")
            }
            COMMAND_ACCEPT_CALL -> call(callId)?.run {
                // The video flag must be set before answer, since SipCall.answer writes it into
                // the SDP.
                setVideoParams(video, false)
                answer(opParam(200))
            }
            COMMAND_HANGUP_CALL -> call(callId)?.hangup(CallOpParam(true))
            COMMAND_HOLD_CALL -> call(callId)?.setHold(CallOpParam(true))
            COMMAND_SEND_DTMF -> call(callId)?.dialDtmf(intent.getStringExtra(PARAM_DTMF) ?: "")
            // reportState returns Unit, which is never null, so the Elvis branch runs only when no
            // call has that id; for example, id 7 gives ":hangup no call 7".
            COMMAND_CALL_STATUS -> call(callId)?.reportState() ?: broadcast(":hangup no call $callId")
            // Only the frame size for the current quality is reported; nothing is started here.
            COMMAND_START_VIDEO_PREVIEW -> broadcast(":preview", logTag, videoSize())
            COMMAND_SET_INCOMING_VIDEO -> broadcast(":setIncomingVideo ${if (call(callId) != null) "success" else "failed"}")
            COMMAND_STOP_VIDEO_PREVIEW, COMMAND_STOP_INCOMING_VIDEO, COMMAND_STOP_ALL_VIDEO -> log(logTag, "video stopped [$callId]")
            // Pairs are "id:priority" joined by spaces, for example ":codec PCMA/8000/1:255
            // G722/16000/1:254 PCMU/8000/1:0".
            COMMAND_GET_CODECS -> broadcast(":codec ${codecs(video).joinToString(" ") { "${it.codecId}:${it.priority}" }}")
            COMMAND_SETUP_CODECS -> setupCodecs(intent.getStringExtra(PARAM_CODECS) ?: "", video, intent.getIntExtra(PARAM_QUALITY, 0))
            else -> log(logTag, "  -> unknown command")
        }
    }

    private fun call(callId: Int): SipCall? = account?.getCall(callId)

    private fun start(data: SipAccountData?, qosDscp: Short) {
        // A second start first tears down the running endpoint, so only one created library exists
        // at a time.
        if (endpoint != null) stop()
        val ep = SipEndpoint(this)
        // pjsua2 needs this order: libCreate, then libInit, then the transport, then libStart.
        ep.libCreate()
        val epConfig = EpConfig()
        epConfig.logConfig.writer = SipLogger(dataDir)
        epConfig.logConfig.level = 5
        epConfig.uaConfig.userAgent = "xiPhone"
        if (data != null && data.stun.isNotEmpty()) epConfig.uaConfig.stunServer.add(data.stun)
        ep.libInit(epConfig)
        val transport = TransportConfig()
        // Port 0 lets the system pick a free UDP port.
        transport.port = 0
        // DSCP marking is set only for a positive value; 0 leaves the transport's QoS untouched.
        if (qosDscp > 0) {
            transport.qosParams.flags = pj_qos_flag.PJ_QOS_PARAM_HAS_DSCP
            transport.qosParams.dscp_val = qosDscp
        }
        ep.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, transport)
        ep.libStart()
        endpoint = ep

        // no account data: a local account that takes calls by IP address
        val accountData = data ?: SipAccountData("", "", "")
        val acc = SipAccount(this, accountData)
        val config = AccountConfig()
        config.idUri = if (accountData.host.isEmpty()) "sip:local@127.0.0.1" else acc.getUri()
        if (accountData.host.isNotEmpty()) {
            // Without a host there is no registrar and no credentials. With one, realm "*" matches
            // any realm, and data type 0 carries the password as plain text.
            config.regConfig.registrarUri = "sip:${accountData.host}:${accountData.port}"
            config.sipConfig.authCreds.add(AuthCredInfo("digest", "*", accountData.user, 0, accountData.pass))
        }
        account = acc
        // Both messages go out before acc.create, so ":account" arrives ahead of anything the
        // account reports while it registers.
        broadcast(":service start")
        broadcast(":account ${config.idUri}")
        acc.create(config, true)
        watchNetwork()
    }

    private fun stop() {
        networkCallback?.let { (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it) }
        networkCallback = null
        // Calls are hung up before the account shuts down, and the account shuts down before the
        // library is destroyed. ":service stop" is sent only if something was running.
        endpoint?.run {
            hangupAllCalls()
            account?.shutdown()
            libDestroy()
            broadcast(":service stop")
        }
        account = null
        endpoint = null
    }

    // On an IP change the endpoint restarts its transport and registers again (":reconnect").
    private fun watchNetwork() {
        // Without a ConnectivityManager, IP changes are not watched.
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return
        var addresses: List<*>? = null
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
                val now = linkProperties.linkAddresses
                // The callback runs off the service thread, so the work is posted; after stop,
                // endpoint is null and the post does nothing.
                if (addresses != null && addresses != now) handler.post { endpoint?.handleIpChange(IpChangeParam()) }
                addresses = now
            }
        }.also { cm.registerDefaultNetworkCallback(it) }
    }

    private fun codecs(video: Boolean) = endpoint?.let { if (video) it.videoCodecEnum2() else it.codecEnum2() } ?: emptyList()

    /**
     * The mask lists codec ids (or their beginnings, as "PCMA" or "H264") in priority order; the
     * listed codecs get falling priorities and the others are disabled. An empty mask keeps the
     * codecs as they are.
     */
    private fun setupCodecs(mask: String, video: Boolean, quality: Int) {
        // Without an endpoint nothing changes, not even videoQuality.
        val ep = endpoint ?: return
        if (video) videoQuality = quality
        // For example, "PCMA,G722" becomes [PCMA, G722]; empty pieces from repeated separators are
        // dropped.
        val wanted = mask.split(',', ' ', ';').map { it.trim() }.filter { it.isNotEmpty() }
        if (wanted.isNotEmpty()) codecs(video).map { it.codecId }.forEach { id ->
            val pos = wanted.indexOfFirst { id.startsWith(it, true) }
            // Position 0 gives 255 and position 1 gives 254, while a codec that is not listed gets
            // 0. In the example above, PCMU ends up at 0.
            val priority = (if (pos < 0) 0 else 255 - pos).toShort()
            if (video) ep.videoCodecSetPriority(id, priority) else ep.codecSetPriority(id, priority)
        }
        // The resolution is written to every video codec, even when the mask is empty.
        if (video) codecs(true).forEach {
            val param = ep.getVideoCodecParam(it.codecId)
            // The quality is clamped to 0..2, so 5 gives 1280x720 and -1 gives 320x240.
            val (w, h) = VIDEO_SIZES[quality.coerceIn(VIDEO_SIZES.indices)]
            param.encFmt.width = w
            param.encFmt.height = h
            ep.setVideoCodecParam(it.codecId, param)
        }
        log(logTag, "codecs${if (video) " (video q=$quality)" else ""}: ${codecs(video).joinToString { "${it.codecId}:${it.priority}" }}")
    }

    /**
     * With the default quality of 0 this gives width 320 and height 240.
     */
    fun videoSize(): HashMap<String, String> = VIDEO_SIZES[videoQuality.coerceIn(VIDEO_SIZES.indices)].let {
        hashMapOf("width" to it.first.toString(), "height" to it.second.toString())
    }

    fun log(tag: String, msg: String) {
        logger.d(tag, msg)
    }

    fun logE(tag: String, msg: String, ex: Exception? = null) {
        if (ex != null) logger.e(tag, msg, ex) else logger.e(tag, msg)
    }

    /**
     * tag only picks the log tag. Every extra is put as a String, so receivers read them all with
     * getStringExtra.
     */
    fun broadcast(msg: String, tag: String = logTag, extras: Map<String, String>? = null) {
        log(tag, "broadcast: $msg")
        sendBroadcast(Intent(BROADCAST_MESSAGE).apply {
            putExtra("msg", msg)
            extras?.forEach { putExtra(it.key, it.value) }
        })
    }

    /**
     * The job runs on the service thread after delayMs, unless the thread quits first.
     */
    fun enqueueDelayedJob(job: () -> Unit, delayMs: Long) {
        handler.postDelayed(job, delayMs)
    }

    companion object {
        /**
         * Indexed by quality from 0 to 2, as (width, height).
         */
        private val VIDEO_SIZES = listOf(320L to 240L, 640L to 480L, 1280L to 720L)
    }
}

/*
 * Runs the screen for one SIP call. It reads the call id, video flag, remote URI and a CdrItem
 * from the launching intent, then places or re-queries the call through SipCommand. After that it
 * reacts to "SipMessage", headset-plug and accessibility broadcasts, which feed setCallState,
 * setHang and the video sizing methods. Those in turn adjust the layout, hand TextureView surfaces
 * to SipCommand, and accept or hang up the call. Every ending path goes through doFinish, the only
 * place finish() is called, which returns the filled-in CDR as the activity result. A fixed-rate
 * timer and a main-looper Handler bring periodic ticks and session messages back onto the main
 * thread.
 */
package ru.ixsarix.xiphone

import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.gridlayout.widget.GridLayout
import androidx.preference.PreferenceManager

import java.util.Timer

import kotlin.concurrent.fixedRateTimer
import kotlin.math.min
import kotlin.math.roundToInt

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import ru.ixsarix.sipservice.SipCommand
import ru.ixsarix.utils.Logger

@Suppress("DEPRECATION")
@RequiresApi(Build.VERSION_CODES.M)
class CallActivity : AppCompatActivity(), TextureView.SurfaceTextureListener {
    /**
     * Kinds of request passed to queryWebDaemon; CREATE is sent when a paid call connects, and
     * TERMINATE is sent from doFinish.
     */
    enum class Query { CREATE, UPDATE, TERMINATE }

    val logTag = "xiPhone.Call"

    private lateinit var timer: Timer
    private lateinit var callLayout: FrameLayout
    private lateinit var infoLayout: LinearLayout
    private lateinit var callTitle: TextView
    private lateinit var callNumber: TextView
    lateinit var callDuration: TextView
    private lateinit var dialerLayout: GridLayout
    private lateinit var answerButton: ImageButton
    private lateinit var answerVideoButton: ImageButton
    private lateinit var speakerButton: ImageButton
    private lateinit var dialerButton: ImageButton
    private lateinit var previewTexture: TextureView
    private lateinit var incomingTexture: TextureView
    lateinit var logger: Logger
    lateinit var webdaemon: WebDaemonClient
    private var ringTone: Ringtone? = null

    lateinit var handler: Handler

    /**
     * Last configuration orientation seen, so onConfigurationChanged resizes video only on a real
     * change.
     */
    private var orientation = 0
    private var previewWidth: Int? = null
    private var previewHeight: Int? = null
    private var videoWidth: Int? = null
    private var videoHeight: Int? = null
    private var lastHang: Long = 0
    /**
     * Set once the incoming surface has been handed to SipCommand; startVideo checks it so that
     * happens only once, and onConfigurationChanged restarts the preview only after it is set.
     */
    private var incomingVideoStarted: Boolean = false
    private var broadcastReceiver: BroadcastReceiver? = null
    /**
     * Makes doFinish run once, even though broadcasts, delayed handler posts and the hangup button
     * can each call it.
     */
    private var finishing: Boolean = false
    /**
     * -1 means no camera rotation is configured and getRotation falls back to the display
     * rotation; onCreate overwrites it with the "camera_rotation" preference when that parses to a
     * non-negative integer.
     */
    private var cameraRotation = -1

    /**
     * Stays -1 for an outgoing call placed from onCreate until a ":call" broadcast carries the id.
     */
    var callId: Int = -1
    private var callState: Int = 0
    private var callStatus: Int = 0
    /**
     * Starts at -1 so the first setHang call always passes its equality check; a -1 to 0 change
     * does not hang up, because only 1 to 0 does.
     */
    private var hang: Int = -1
    private var callStatusText: String = ""
    private var isLocked: Boolean = false
    private var exDialNumber: TextView? = null
    private var exDial: String = ""

    var isPaid: Boolean = false
    /**
     * Set by the first queryWebDaemon call; this class never clears it, so later queries here
     * return null without launching anything.
     */
    var queryLock: Boolean = false
    var terminated: Boolean = false
    private var platform: String = ""
    var sduktId: Long = 0
    var pin: String = ""
    var dtmf: String = ""
    /**
     * doFinish sends the terminate query and waits for it only when this is above zero.
     */
    var quota: Int = 0
    var dtmfLastDigit: Long = 0

    lateinit var cdr: CdrItem
    /**
     * Set when the call ends after having connected; it freezes the value duration() returns.
     */
    var stopTime: Long = 0
    var isFinalQuota: Boolean = false
    var isCall: Boolean = false
    lateinit var remoteUri: String
    private var isVideo: Boolean = false

    /**
     * Uses the configured camera rotation when one was set; otherwise it reads the current display
     * rotation, through Activity.display on API 30+ and the WindowManager default display before
     * that, and uses 0 if no display is available.
     */
    private fun getRotation(): Int {
        var r = cameraRotation

        if (r < 0) {
            val display = if (Build.VERSION.SDK_INT >= 30) {
                display
            } else {
                val wm = this.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                @Suppress("DEPRECATION")
                wm.defaultDisplay
            }
            r = display?.rotation ?: 0
        }

        return r
    }

    /**
     * Ignores repeats so the state 5 setup (CREATE query, layout, video start) runs once per
     * actual change. Any other state only updates callState and isCall, apart from 6, which
     * schedules the finish.
     */
    private fun setCallState(s: Int) {
        if (s == callState) {
            return
        }

        logger.d(logTag, "state: %d -> %s".format(callState, s))
        callState = s

        isCall = s == 5

        when (s) {
            5 -> {
                if (isPaid) {
                    queryWebDaemon(Query.CREATE)
                }
    
                setupLayout()
                startVideo()

                // Keeps a connect time that is already known, for example one copied from a
                // ":call" broadcast, instead of resetting it on a later transition.
                if (cdr.connectTime == 0L) {
                    cdr.connectTime = System.currentTimeMillis()
                }
    
                callTitle.text = getString(R.string.talk_call)
    
                callTitle.visibility = if (isVideo) View.GONE else View.VISIBLE

                if (ringTone?.isPlaying == true) {
                    ringTone?.stop()
                }
            }
            6 -> {
                if (cdr.connectTime > 0) {
                    stopTime = System.currentTimeMillis()
                }

                // Waits 500 ms before finishing with REMOTE, so broadcasts already queued can
                // still update the CDR first; the finishing flag stops a duplicate finish.
                Handler(Looper.getMainLooper()).postDelayed({
                    doFinish(HangupStatus.REMOTE)
                }, 500)
            }
        }
    }

    /**
     * Tracks the handset state from the key, accessibility and headset-plug sources. Going to 1
     * answers an incoming call that is still in states 1 to 5, and going from 1 to 0 hangs up.
     */
    private fun setHang(v: Int) {
        if (v == hang) {
            return
        }

        lastHang = System.currentTimeMillis()

        logger.d(logTag, "hang -> $v")

        if (v == 1 && cdr.incoming) {
            if (callState > 0 && callState < 6) {
                SipCommand.acceptCall(this, callId)
            }
        }

        // Records HANG before hanging up so doFinish keeps it, because doFinish only fills
        // hangupStatus when it is still 0.
        if (hang == 1 && v == 0) {
            cdr.hangupStatus = HangupStatus.HANG

            SipCommand.hangupCall(this, callId)
        }

        hang = v
    }

    /**
     * Rebuilds the layout only when the flag actually flips, which switches the texture views and
     * colours between the video and audio modes.
     */
    private fun setVideo(v: Boolean) {
        if (v != isVideo) {
            isVideo = v

            setupLayout()
        }
    }

    /**
     * Whole seconds from connect to stopTime, or to now while the call is still running; for
     * example connectTime 10 000 with stopTime 0 and now 75 500 gives 65. It returns 0 before any
     * connect.
     */
    internal fun duration(): Int {
        if (cdr.connectTime == 0L) return 0

        var end = stopTime

        if (end == 0L) end = System.currentTimeMillis()

        return ((end - cdr.connectTime)/1000).toInt()
    }

    /**
     * Shows the entered keypad digits as asterisks, for example "12#" as "***"; input of 20 or
     * more characters is ignored and leaves both the text and exDial unchanged.
     */
    private fun setExDial(v: String) {
        if (v.length >= 20) {
            return
        }

        exDialNumber?.text = "".padEnd(v.length, '*')

        exDial = v
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.call_activity)

        callLayout = findViewById(R.id.callLayout)
        callTitle = findViewById(R.id.callTitle)
        callNumber = findViewById(R.id.callNumber)
        callDuration = findViewById(R.id.callDuration)
        callDuration.text = ""
        previewTexture = findViewById(R.id.previewTexture)
        previewTexture.surfaceTextureListener = this
        incomingTexture = findViewById(R.id.incomingTexture)
        incomingTexture.surfaceTextureListener = this

        infoLayout = findViewById(R.id.infoLayout)

        dialerLayout = findViewById(R.id.dialerLayout)
        dialerLayout.visibility = View.GONE
        answerButton = findViewById(R.id.answerButton)
        answerVideoButton = findViewById(R.id.answerVideoButton)
        speakerButton = findViewById(R.id.speakerButton)
        speakerButton.visibility = View.GONE
        dialerButton = findViewById(R.id.dialerButton)
        dialerButton.visibility = View.GONE

        exDialNumber = findViewById(R.id.exDial)

        logger = XiPhoneApp.getLogger()

        webdaemon = XiPhoneApp.getWebDaemonClient()

        orientation = resources.configuration.orientation

        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)

        // A missing, non-numeric or negative preference leaves cameraRotation at -1.
        val rotation = sharedPrefs.getString("camera_rotation","")?.toIntOrNull()

        if (rotation != null && rotation >= 0) {
            cameraRotation = rotation
        }

        callLayout.keepScreenOn = true

        if (intent == null) {
            doFinish(HangupStatus.INT_ERROR, "No intent")

            return
        }

        callId = intent.getStringExtra("callId")?.toInt() ?: -1

        setVideo(intent.getStringExtra("video")?.toInt() == 1)

        remoteUri = intent.getStringExtra("remoteUri") ?: ""

        // Without a CDR the activity cannot record a result, so creation aborts with an exception.
        cdr = intent.getParcelableExtra<CdrItem>("cdr") ?: throw Exception("CallActivity: CDR is not provided")

        if (cdr.time <= 0L) {
            cdr.time = System.currentTimeMillis()
        }

        callNumber.text = CallerInfo(remoteUri).displayName

        setExDial("")

        platform = intent.getStringExtra("platform") ?: ""

        // Billing applies only when both the tariff cost and the interval are positive; sduktId
        // and pin are read only in that case.
        isPaid = cdr.tariffCost > 0 && cdr.tariffInterval > 0

        if (isPaid) {
            sduktId = intent.getStringExtra("sduktId")?.toLong() ?: 0
            pin = intent.getStringExtra("pin") ?: ""
        }

        // Must come after cdr, isPaid and platform are set, because entering state 5 reads all of
        // them.
        setCallState(intent.getStringExtra("state")?.toInt() ?: 0)

        if (cdr.incoming) {
            callTitle.text = getString(R.string.incoming_call)

            // Rings only on first creation, so a recreated activity does not restart the ringtone.
            if (savedInstanceState == null) {
                val r = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE)

                ringTone = RingtoneManager.getRingtone(this, r)

                val audioManager = this.getSystemService(AUDIO_SERVICE) as AudioManager?

                if (audioManager != null) {
                    audioManager.mode = AudioManager.MODE_RINGTONE

                    ringTone?.play()
                }
            }
        }
        else {
            answerButton.visibility = View.GONE
            answerVideoButton.visibility = View.GONE
            
            callTitle.text = getString(R.string.outgoing_call)
        }

        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                processBroadcast(intent)
            }
        }

        val filter = IntentFilter()

        filter.addAction("SipMessage")
        filter.addAction(Intent.ACTION_HEADSET_PLUG)

        ContextCompat.registerReceiver(this, broadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)

        val accessibilityFilter = IntentFilter()

        accessibilityFilter.addAction("XiAccessibility Broadcast Message")

        ContextCompat.registerReceiver(this, broadcastReceiver, accessibilityFilter, ContextCompat.RECEIVER_NOT_EXPORTED)

        // Ticks every 500 ms on a timer thread; runOnUiThread moves each CallTimerRunnable onto
        // the main thread. doFinish and onDestroy cancel it.
        timer = fixedRateTimer(name = "durationTimer", initialDelay = 0, period = 500) {
            runOnUiThread(CallTimerRunnable(this@CallActivity))
        }

        // Receives numbered messages (see the companion constants) on the main looper; an error or
        // no-quota message ends the call with a matching hangup status, and MSG_SEND_DTMF sends
        // the buffered digits and clears the buffer.
        handler = Handler(Looper.getMainLooper()) { msg ->
            logger.d(logTag, "msg: ${msg.what}")

            when (msg.what) {
                MSG_SESSION_ERROR -> {
                    val text = resources.getString(R.string.call_session_error)

                    doFinish(HangupStatus.TAR_ERROR, text)
                }
                MSG_NO_QUOTA -> {
                    val text = resources.getString(R.string.call_no_quota)

                    doFinish(HangupStatus.CREDIT, text)
                }
                MSG_QUOTA_UPDATED -> {
                }
                MSG_SESSION_TERMINATED -> {
                    terminated = true
                }
                MSG_SEND_DTMF -> {
                    logger.d(logTag, "dtmf: $dtmf")

                    SipCommand.sendDtmf(this, callId, dtmf)

                    dtmf = ""
                }
                else -> {
                    logger.d(logTag, "  -> unknow")
                }
            }

            true
        }

        // Only on first creation: with no call id it places an outgoing call to remoteUri, or
        // finishes when there is none; with an id it asks for the call's status, which arrives
        // later as a ":call" broadcast.
        if (savedInstanceState == null) {
            if (callId < 0) {
                if (remoteUri == "") {
                    doFinish(HangupStatus.INT_ERROR, "No callId")
                }
                else {
                    SipCommand.makeCall(this, remoteUri, isVideo)
                }
            }
            else {
                SipCommand.callStatus(this, callId)
            }
        }

        val dpm = (getSystemService(DEVICE_POLICY_SERVICE) as DevicePolicyManager)

        // Lock-task mode is tried only when the app is device owner; if startLockTask throws,
        // isLocked stays false and navigation is not hidden.
        if (dpm.isDeviceOwnerApp(packageName)) {
            logger.d(logTag, "try lock ...")

            try {
                startLockTask()

                isLocked = true

                logger.d(logTag, "  -> locked")

                hideNavigation()

                // The system can show the navigation bar again, so it is hidden once more on every
                // visibility change.
                window.decorView.setOnSystemUiVisibilityChangeListener {
                    hideNavigation()
                }
            }
            catch (e: Exception) {
                logger.d(logTag, "  X:" + e.message)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        timer.cancel()

        // The receiver may already be null here when doFinish ran first.
        broadcastReceiver?.let {
            unregisterReceiver(it)

            broadcastReceiver = null
        }
    }

    override fun onBackPressed() {
        // nop
    }

    /**
     * In video mode a rotation resizes the incoming texture, and restarts the preview once
     * incoming video runs and the preview surface exists.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        if (newConfig.orientation != orientation) {
            logger.d(logTag, "orientation: $orientation -> ${newConfig.orientation}")

            orientation = newConfig.orientation

            if (isVideo) {
                setupVideo()

                if (incomingVideoStarted && callId >= 0 && previewTexture.isAvailable) {
                    startPreview()
                }
            }
        }
    }

    /**
     * Hides navigation again on each focus change while the screen is pinned.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (isLocked) {
            hideNavigation()
        }

        super.onWindowFocusChanged(hasFocus)
    }

    private fun hideNavigation() {
        window.decorView.systemUiVisibility = (
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        )
    }

    /**
     * hs becomes the CDR hangup status only when none was recorded earlier, and msg overrides the
     * last status text as the reason. The result intent carries state, status, reason and the CDR.
     */
    fun doFinish(hs: Int, msg: String = "") {
        if (finishing) {
            return
        }

        finishing = true

        timer.cancel()

        broadcastReceiver?.let {
            unregisterReceiver(it)

            broadcastReceiver = null
        }
        
        // Waits up to about one second (10 × 100 ms) for MSG_SESSION_TERMINATED to set terminated;
        // after that it goes on regardless.
        if (isPaid && quota > 0 && !terminated) {
            logger.d(logTag, "Wait for terminate...")

            queryWebDaemon(Query.TERMINATE)

            var n = 0

            while (!terminated && n < 10) {
                Thread.sleep(100)

                n++
            }

            logger.d(logTag, "  ... $n")
        }

        // When less than 1000 ms have passed since cdr.time, it sleeps a full second before
        // finishing.
        val timeDiff = System.currentTimeMillis() - cdr.time

        if (timeDiff < 1000) {
            Thread.sleep(1000)
        }

        if (ringTone?.isPlaying == true) {
            ringTone?.stop()
        }

        val intent = Intent()

        intent.putExtra("state", callState)
        intent.putExtra("status", callStatus)

        // Keeps the first status recorded; for example the hangup button sets BUTTON before its
        // delayed doFinish, so a REMOTE finish arriving sooner does not overwrite it.
        if (cdr.hangupStatus == 0) {
            cdr.hangupStatus = hs
        }

        val text = msg.ifEmpty { callStatusText }

        intent.putExtra("reason", text)

        if (cdr.reason.isEmpty()) {
            cdr.reason = text
        }

        intent.putExtra("cdr", cdr)
        setResult(RESULT_OK, intent)

        logger.d(logTag, "finish: $text")
        
        finish()
    }

    /**
     * Returns the launched coroutine, or null when an earlier query already took the lock.
     */
    fun queryWebDaemon(query: Query): Job? {
        if (queryLock) {
            logger.d(logTag, "WebDaemon.$query -> locked")

            return null
        }

        queryLock = true

        return GlobalScope.launch { runWebDaemonQuery(query) }
    }

    /**
     * Derives visibility and placement from callState, isCall, isVideo and platform. Call-only
     * controls appear once connected, and the dial pad also needs platform "cocos". Text is teal
     * on a dark background for video and uses the edit-text colour for audio.
     */
    private fun setupLayout() {
        var c: Int
        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)

        // Answer buttons are hidden for any state above 3.
        if (callState > 3) {
            answerButton.visibility = View.GONE
            answerVideoButton.visibility = View.GONE
        }

        dialerLayout.visibility = if (isCall && platform == "cocos") View.VISIBLE else View.GONE
        dialerButton.visibility = if (isCall) View.VISIBLE else View.GONE
        speakerButton.visibility = if (isCall) View.VISIBLE else View.GONE

        c = getColor(android.R.color.widget_edittext_dark)

        params.gravity = Gravity.CENTER_HORIZONTAL
        // The info block sits centred 128 px from the top; in a connected video call it moves to
        // the top-left corner at 16 px, out of the way of the video.
        params.topMargin = 128

        if (isVideo) {
            callLayout.setBackgroundColor(getColor(R.color.dark_background))

            c = getColor(R.color.teal_700)

            incomingTexture.visibility = View.VISIBLE
            previewTexture.visibility = View.VISIBLE
            
            if (callState == 5) {
                params.gravity = Gravity.START or Gravity.TOP
                params.leftMargin = 16
                params.topMargin = 16
            }
        }
        else {
            callLayout.setBackgroundColor(getColor(R.color.light_background))

            incomingTexture.visibility = View.GONE
            previewTexture.visibility = View.GONE
        }

        infoLayout.layoutParams = params

        for (textView in listOf(callTitle, callNumber, callDuration)) {
            textView.setTextColor(c)
        }
    }

    /**
     * Sizes the local preview from the frame size the camera reports. In portrait with a
     * wider-than-tall frame, for example 640×480 at density 2: ratio 1.333, height 200 dp → 400
     * px, width 400/1.333 → 300 px. It then stretches x by 640/(480/1.333) ≈ 1.778 about the
     * centre. In landscape the height is 150 dp and the width is height × ratio, with no
     * transform.
     */
    private fun setupPreview(w: Int, h: Int) {
        logger.d(logTag, "setup preview o=$orientation w:$w h:$h ...")
        
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (w > h) {
                val matrix = Matrix()
                val ratio = w/h.toFloat()
                val scale = w/(h/ratio)
                val params = previewTexture.layoutParams

                params.height = (200 * resources.displayMetrics.density + 0.5f).toInt()
                params.width = (params.height / ratio).toInt()

                logger.d(logTag, "  set preview size: w:${params.width} h:${params.height}")

                previewTexture.layoutParams = params

                logger.d(logTag, "  scaling preview: scaleX:$scale")

                matrix.setScale(scale, 1.0f, params.width / 2.0f, params.height / 2.0f)
                previewTexture.setTransform(matrix)
            }
        }
        else {
            val params = previewTexture.layoutParams

            params.height = (150 * resources.displayMetrics.density + 0.5f).toInt()

            val ratio = w/h.toFloat()

            params.width = (params.height * ratio).toInt()

            logger.d(logTag, "  set preview size: r:$ratio w:${params.width} h:${params.height}")

            previewTexture.layoutParams = params

            previewTexture.setTransform(null)
        }
    }

    private fun startPreview() {
        if (previewTexture.isAvailable) {
            val rotation = getRotation()

            logger.d(logTag, "start video preview [rotation:$rotation]")
    
            val surface = Surface(previewTexture.surfaceTexture)
    
            SipCommand.startVideoPreview(this, callId, surface, rotation)
        }
    }

    /**
     * Fits the incoming video to the shorter side of the call layout. In portrait, 640×480 video
     * in a 1080×1920 layout gets full width and height 1080/1.333 = 810. In landscape it gets full
     * height and width 1080 × 1.333 = 1440. It does nothing until a ":video" broadcast has
     * supplied both sizes.
     */
    private fun setupVideo() {
        val w = videoWidth
        val h = videoHeight

        if (w == null || h == null) {
            return
        }

        val ratio = w/h.toFloat()
        val layoutWidth = callLayout.width
        val layoutHeight = callLayout.height
        val params = incomingTexture.layoutParams

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            params.width = FrameLayout.LayoutParams.MATCH_PARENT
            params.height = (min(layoutWidth, layoutHeight)/ratio).toInt()
        }
        else {
            params.height = FrameLayout.LayoutParams.MATCH_PARENT
            params.width = (min(layoutWidth, layoutHeight)*ratio).toInt()
        }

        incomingTexture.layoutParams = params

        logger.d(logTag, "set video texture size: o:$orientation w:${params.width} h:${params.height}")
    }

    /**
     * Hands the incoming surface to SipCommand only for a connected video call with a known id and
     * an available texture. The preview starts later, when ":setIncomingVideo" reports success.
     */
    private fun startVideo() {
        if (isVideo && callId >= 0 && isCall) {
            if (!incomingTexture.isAvailable || incomingVideoStarted) {
                return
            }
    
            logger.d(logTag, "start incoming video [$callId]")
    
            incomingVideoStarted = true
    
            val surface = Surface(incomingTexture.surfaceTexture)
    
            SipCommand.setIncomingVideo(this, callId, surface, getRotation())
        }
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        logger.d(logTag, "surface texture available: w:$width h:$height")

        if (isVideo && surface == previewTexture.surfaceTexture) {
        }

        if (isVideo && surface == incomingTexture.surfaceTexture) {
        }
    }

    /**
     * Returning true lets the TextureView release its SurfaceTexture itself.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        return true
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
    }

    fun onClick(v: View) {
        when (v.id) {
            R.id.answerButton, R.id.answerVideoButton -> {
                // The video flag is set before acceptCall so the call is answered in the mode of
                // the tapped button.
                setVideo(v.id == R.id.answerVideoButton)

                logger.d(logTag, "click: answer video=$isVideo")

                answerButton.visibility = View.GONE
                answerVideoButton.visibility = View.GONE

                SipCommand.acceptCall(this, callId, isVideo)
            }
            R.id.hangupButton -> {
                logger.d(logTag, "click: hangup")

                cdr.hangupStatus = HangupStatus.BUTTON

                SipCommand.hangupCall(this, callId)

                // Finishes after one second even if no hangup broadcast arrives; if a remote
                // finish comes first, the finishing flag makes this a no-op.
                handler.postDelayed({
                    doFinish(HangupStatus.BUTTON, "hangup button")
                }, 1000)
            }
            R.id.dialerButton -> {
                // Toggles the pad, but only during a connected call; otherwise it is always
                // hidden.
                dialerLayout.visibility = if (isCall && dialerLayout.visibility != View.VISIBLE) View.VISIBLE else View.GONE
            }
            R.id.speakerButton -> {
                if (isCall) {
                    val audioManager = this.getSystemService(AUDIO_SERVICE) as AudioManager?
    
                    if (audioManager != null) {
                        val value = !audioManager.isSpeakerphoneOn
    
                        logger.d(logTag, "set speakerphone: " + value)
    
                        audioManager.isSpeakerphoneOn = value
    
                        // The icon shows the action the next tap will take: the "off" icon while
                        // the speaker is on.
                        val drawable = ResourcesCompat.getDrawable(resources, if (value) R.drawable.speakerphone_off_24 else R.drawable.speakerphone_24, theme)
    
                        speakerButton.setImageDrawable(drawable)
                    }
                }
            }
            // Each digit is appended both to the DTMF buffer, which MSG_SEND_DTMF flushes, and to
            // the masked on-screen number.
            R.id.dial0, R.id.dial1, R.id.dial2, R.id.dial3, R.id.dial4, R.id.dial5, R.id.dial6, R.id.dial7, R.id.dial8, R.id.dial9, R.id.dialStar, R.id.dialPound -> {
                val d = if (v is Button) v.text.toString() else ""

                if (d.isNotEmpty()) {
                    dtmf = dtmf + d

                    setExDial(exDial + d)

                    dtmfLastDigit = System.currentTimeMillis()
                }
            }
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // Key code 138 acts as the handset switch: release sets hang 1 and press sets hang 0.
        if (keyCode == 138) {
            setHang(1)
        }

        return super.onKeyUp(keyCode, event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == 138) {
            setHang(0)
        }

        return super.onKeyDown(keyCode, event)
    }

    /**
     * Splits the "msg" extra on spaces into a command (first token) and an optional tail (second
     * token), for example ":handset 1" gives ":handset" and "1"; intents without an action or msg
     * are dropped.
     */
    fun processBroadcast(intent: Intent) {
        if (intent.action == null) {
            return
        }

        val msg = intent.getStringExtra("msg") ?: return

        logger.d(logTag, "broadcast[" + intent.action + "] " + msg)

        val (cmd, tail) = msg.split(" ").let {
            it.getOrElse(0) { "" } to it.getOrElse(1) { null }
        }

        if (intent.action == "SipMessage") {
            when(cmd) {
                ":call" -> {
                    // Each CDR field keeps its previous value when the broadcast does not carry
                    // it.
                    cdr.duration = intent.getStringExtra("duration")?.toInt() ?: cdr.duration
                    cdr.connectTime = intent.getStringExtra("connectTime")?.toLong() ?: cdr.connectTime
                    cdr.connectDuration = intent.getStringExtra("connectDuration")?.toInt() ?: cdr.connectDuration

                    // Prorates the tariff over the connected time, for example cost 100 per 60 s
                    // interval with 90 s connected gives 100 × 1.5 = 150.
                    cdr.callCost = if (isPaid) {
                        (cdr.tariffCost * (cdr.connectDuration.toFloat() / cdr.tariffInterval)).roundToInt()
                    } else {
                        0
                    }

                    if (callId < 0) {
                        callId = intent.getStringExtra("callId")?.toInt() ?: -1
                    }

                    callStatus = intent.getStringExtra("status")?.toInt() ?: 0
                    callStatusText = intent.getStringExtra("reason") ?: ""

                    // A ":call" message without a state ends the call after 500 ms, using the text
                    // after ":call " (6 characters) as the reason.
                    intent.getStringExtra("state")?.toInt()?.let {
                        setCallState(it)
                    } ?: handler.postDelayed({
                        doFinish(HangupStatus.REMOTE, msg.substring(6))
                    }, 500)
                }
                ":hangup" -> {
                    // The reason is the text after ":hangup " (8 characters).
                    doFinish(HangupStatus.REMOTE, msg.substring(8))
                }
                ":timeout" -> {
                    doFinish(HangupStatus.TIMEOUT, msg)
                }
                ":video" -> {
                    videoWidth = intent.getStringExtra("width")?.toInt()
                    videoHeight = intent.getStringExtra("height")?.toInt()

                    setupVideo()
                }
                ":media" -> {
                }
                ":preview" -> {
                    previewWidth = intent.getStringExtra("width")?.toInt()
                    previewHeight = intent.getStringExtra("height")?.toInt()

                    val w = previewWidth
                    val h = previewHeight

                    if (w != null && h != null) {
                        setupPreview(w, h)
                    }
                }
                ":setIncomingVideo" -> {
                    if (msg.contains("success")) {
                        // The preview starts only after the incoming video surface was set
                        // successfully.
                        startPreview()
                    }
                }
            }
        }

        if (intent.action == "XiAccessibility Broadcast Message") {
            when(cmd) {
                ":handset" -> {
                    // A missing or non-numeric tail counts as 0, which hangs up if the handset was
                    // up.
                    setHang((tail ?: "0").toIntOrNull() ?: 0)
                }
            }
        }
        
        if (intent.action == "android.intent.action.HEADSET_PLUG") {
            // A plug state above zero counts as handset up, and 0 or a missing state counts as
            // down.
            setHang(if (intent.getIntExtra("state", -1) > 0) 1 else 0)
        }
    }

    /**
     * Message codes the main Handler in onCreate understands; any other code is only logged.
     */
    companion object {
        const val MSG_SESSION_ERROR = 1
        const val MSG_NO_QUOTA = 2
        const val MSG_QUOTA_UPDATED = 3
        const val MSG_SESSION_TERMINATED = 4

        const val MSG_SEND_DTMF = 5
    }
}

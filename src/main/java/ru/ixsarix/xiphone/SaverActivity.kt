/*
 * Runs a full-screen saver that moves a clock text to random spots over a background image and
 * closes itself when the user or the phone shows activity. onCreate reads the lock flag and an
 * optional deadline from the launching intent. Each onResume starts a timer and a broadcast
 * receiver, and onPause stops and unregisters them, so the two calls must stay paired. Timer
 * ticks, broadcasts, key events and headset plug changes all lead to finish(), either directly or
 * through setHandset.
 */
package ru.ixsarix.xiphone

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.util.Date
import java.util.Random
import java.util.Timer
import kotlin.concurrent.fixedRateTimer

class SaverActivity : AppCompatActivity() {
    private val logTag = "xiPhone.Saver"
    private val logger = XiPhoneApp.getLogger()

    val random = Random()

    lateinit var bgImage: ImageView
    lateinit var flowLayout: LinearLayout
    lateinit var flowText: TextView

    /**
     * Comes from the "isLocked" extra and decides in showNav whether the system bars are hidden or
     * shown.
     */
    private var isLocked = false

    private lateinit var timer: Timer
    private lateinit var handler: Handler
    private lateinit var broadcastReceiver: BroadcastReceiver

    /**
     * Wall-clock deadline in milliseconds from the "timeToFinish" extra; 0, the default, means the
     * saver never times out.
     */
    var timeToFinish = 0L

    /**
     * Last handset state: -1 unknown, 0 down, 1 up. Starting at -1 means the first reported state
     * can never finish the activity.
     */
    private var handset = -1
    /**
     * Finishes only on a change from 0 to 1, and repeated values are ignored. For example, a key
     * press sets 0 and its release sets 1, so any key pressed and released closes the saver.
     */
    private fun setHandset(v: Int) {
        if (handset != v) {
            logger.d(logTag, "handset: $handset -> $v")
            if (handset == 0 && v == 1) {
                logger.d(logTag, "  -> finish()")
                finish()
            }
            handset = v
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.saver_activity)

        bgImage = findViewById(R.id.saver_bg_image)
        flowLayout = findViewById(R.id.saver_flow_layout)
        flowText = findViewById(R.id.saver_flow_text)

        isLocked = intent.getBooleanExtra("isLocked", false)
        timeToFinish = intent.getLongExtra("timeToFinish", 0)

        handler = Handler(Looper.getMainLooper()) { msg ->
            logger.d(logTag, "msg: ${msg.what}")
            true
        }
    }

    override fun onResume() {
        super.onResume()
        logger.d(logTag, "resume")
        logger.d(logTag, "locked: $isLocked")
        if (timeToFinish > 0L) {
            logger.d(logTag, "time to finish -> ${DateFormat.format("HH:mm:ss", timeToFinish)}")
        }

        // A new timer is created on each resume and cancelled in onPause. The first tick comes
        // after 100 ms, then one every 10 s.
        timer = fixedRateTimer(name = "saverTimer", initialDelay = 100, period = 10000) {
            // The timer runs on its own thread, so view sizes and layout params are read and set
            // on the UI thread through runOnUiThread.
            runOnUiThread {
                val now = System.currentTimeMillis()
                // True only for a positive deadline that has already passed. A timeToFinish of 0
                // is skipped, while any past timestamp finishes the activity.
                if (timeToFinish in 1 until now) {
                    logger.d(logTag, "time out -> finish")
                    finish()
                }
                // nextInt returns 0 up to the bound minus 1. With a 1080 px wide image and 300 px
                // wide text, the left margin falls in 0..779, so the text stays inside the image.
                val rndL = random.nextInt(bgImage.width - flowText.width)
                val rndT = random.nextInt(bgImage.height - flowText.height)
                val params = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                params.leftMargin = rndL
                params.topMargin = rndT
                flowLayout.layoutParams = params
                flowText.text = DateFormat.format("HH:mm", Date())
            }
        }

        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                processBroadcast(intent)
            }
        }
        val intentFilter = IntentFilter()
        intentFilter.addAction("SipMessage")
        intentFilter.addAction("XiPhone Broadcast Message")
        intentFilter.addAction("XiAccessibility Broadcast Message")
        intentFilter.addAction(AudioManager.ACTION_HEADSET_PLUG)
        ContextCompat.registerReceiver(this, broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)

        showNav()
    }

    override fun onPause() {
        super.onPause()
        logger.d(logTag, "pause")
        // Both must be undone here because onResume creates a fresh timer and registers a fresh
        // receiver every time.
        timer.cancel()
        unregisterReceiver(broadcastReceiver)
    }

    /**
     * From Android R on, the insets controller hides or shows the status and navigation bars.
     * Older versions set the equivalent immersive flags on the decor view.
     */
    private fun showNav() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            findViewById<View>(android.R.id.content).also {
                if (isLocked) {
                    it.windowInsetsController?.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                    it.windowInsetsController?.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                } else {
                    it.windowInsetsController?.show(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                }
            }
        } else {
            @Suppress("DEPRECATION")
            val uiVisibility: Int = if (isLocked) (
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LOW_PROFILE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                ) else View.SYSTEM_UI_FLAG_VISIBLE
            window.decorView.systemUiVisibility = uiVisibility
        }
    }

    fun onClick(v: View) {
        logger.d(logTag, "click -> finish")
        finish()
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        setHandset(1)
        return super.onKeyUp(keyCode, event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        setHandset(0)
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Needs a non-null action and a string "msg" extra. The first space-separated word is the
     * command code, so ":handset 1" gives the code ":handset" and the state 1.
     */
    private fun processBroadcast(intent: Intent) {
        if (intent.action == null) return
        val msg: String = intent.getStringExtra("msg") ?: return
        logger.d(logTag, msg)
        val arr = msg.split(" ")
        val code = arr.getOrElse(0) {""}
        when (intent.action) {
            "SipMessage" -> {
                if (code == ":call" || code == ":incoming") {
                    logger.d(logTag, "  $code -> finish")
                    // The same intent is broadcast again 100 ms later from the main looper, after
                    // finish() has been requested.
                    handler.postDelayed({ sendBroadcast(intent) }, 100)
                    finish()
                }
            }
            "XiAccessibility Broadcast Message" -> {
                if (code == ":handset") {
                    // A missing or non-numeric second word counts as 0.
                    val state = arr.getOrElse(1) {"0"}.toIntOrNull() ?: 0
                    if (state == 1) {
                        logger.d(logTag, "  $code $state -> finish")
                        finish()
                    }
                } else if (code == ":key") {
                    logger.d(logTag, "  -> finish")
                    finish()
                }
            }
            // A "state" extra above 0 maps to handset 1 and anything else to 0, so a plug event
            // after an unplug event closes the saver through setHandset.
            AudioManager.ACTION_HEADSET_PLUG -> {
                setHandset(if (intent.getIntExtra("state", -1) > 0) 1 else 0)
            }
        }
    }
}

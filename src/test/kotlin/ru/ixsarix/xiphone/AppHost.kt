package ru.ixsarix.xiphone

import android.app.Activity
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Uri
import android.os.Looper
import android.os.Parcel
import androidx.preference.PreferenceManager
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * Does the host's part that Android does and Robolectric leaves to the caller: it starts the
 * services that the app starts, launches the activities that it starts (handing results back)
 * and lets the main looper run in step with real time.
 */
class AppHost(settings: Map<String, String> = emptyMap()) {
    val app: XiPhoneApp = RuntimeEnvironment.getApplication() as XiPhoneApp
    private val services = HashMap<Class<*>, ServiceController<out Service>>()
    private var startId = 0
    val activities = ArrayList<ActivityController<out Activity>>()
    private val requests = HashMap<Activity, Pair<Intent, Int>>()

    init {
        // a new process: the static logger and platform client of an earlier test (Robolectric keeps
        // the classes) go, and the app is created again with its own
        for (name in listOf("logger", "wdClient")) XiPhoneApp::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        app.onCreate()
        // stored as the settings screen stores them
        PreferenceManager.getDefaultSharedPreferences(app).edit().apply {
            settings.forEach { putString(it.key, it.value) }
        }.commit()
        // a device has a default ringtone
        val ringtone = Uri.parse("content://media/internal/audio/media/1")
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, ringtone)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ringtone), ShadowMediaPlayer.MediaInfo(3000, 0))
    }

    val main: MainActivity by lazy { launch(Intent(app, MainActivity::class.java)) as MainActivity }

    // the activity below goes to the background, as on a device
    fun launch(intent: Intent, request: Int = -1, from: Activity? = null): Activity {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        activities.lastOrNull()?.pause()?.stop()
        val controller = Robolectric.buildActivity(cls, intent.parcelled()).setup()
        activities += controller
        if (from != null && request >= 0) requests[controller.get()] = intent to request
        return controller.get()
    }

    inline fun <reified T : Activity> top(): T? = activities.map { it.get() }.lastOrNull { it is T && !it.isFinishing } as T?

    fun service(cls: Class<*>): Service? = services[cls]?.get()

    /** Runs the app for [ms] milliseconds of real time. */
    fun run(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            step()
            Thread.sleep(20)
        }
    }

    /** Runs until [done] holds, at most [ms] milliseconds; returns whether it held. */
    fun runUntil(ms: Long = 10000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            step()
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }

    private fun step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Service>
            services.getOrPut(cls) { Robolectric.buildService(cls, intent).create() }.withIntent(intent).startCommand(0, ++startId)
        }
        val from = activities.lastOrNull()?.get()
        // Robolectric hands the newest first; they are taken in the order they were started
        val started = generateSequence { from?.let { shadowOf(it).nextStartedActivityForResult } }.toList().reversed()
        for (next in started) {
            if (next.intent.component?.packageName == app.packageName) launch(next.intent, next.requestCode, from)
            else launched += next.intent
        }
        val top = activities.lastOrNull() ?: return
        if (!top.get().isFinishing) return
        top.pause().stop().destroy()
        activities.remove(top)
        val below = activities.lastOrNull() ?: return
        requests.remove(top.get())?.let { (intent, _) ->
            shadowOf(below.get()).receiveResult(intent, shadowOf(top.get()).resultCode, shadowOf(top.get()).resultIntent?.parcelled())
        }
        below.restart().resume()
    }

    // as Android hands an Intent from one activity to another: through a Parcel, so that they share no objects
    private fun Intent.parcelled(): Intent {
        val parcel = Parcel.obtain()
        try {
            writeToParcel(parcel, 0)
            parcel.setDataPosition(0)
            return Intent.CREATOR.createFromParcel(parcel)
        } finally {
            parcel.recycle()
        }
    }

    /** The messages that the SIP service broadcasts from now on. */
    fun sipMessages(): List<String> = ArrayList<String>().also { list ->
        app.registerReceiver(XiBroadcastReceiver { _, i -> list += i.getStringExtra("msg")!! }, IntentFilter("SipMessage"))
    }

    /** Moves the device from one IP to another, as the system tells the network callbacks. */
    fun changeIp() {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // the service watches the network once its account is made
        check(runUntil { shadowOf(cm).networkCallbacks.isNotEmpty() })
        for (ip in listOf("127.0.0.1", "127.0.0.2")) shadowOf(cm).networkCallbacks.forEach {
            it.onLinkPropertiesChanged(cm.activeNetwork!!, LinkProperties().apply { addLinkAddress(LinkAddress("$ip/8")) })
        }
    }

    /** Intents for other apps (the launcher, settings, mail). */
    val launched = ArrayList<Intent>()

    fun stop() {
        // XI_LOGS=1 prints the app's logs (a debugging aid)
        if (System.getenv("XI_LOGS") != null) java.io.File(app.dataDir, "log").listFiles { f -> f.name.endsWith(".log") }
            ?.forEach { println("== ${it.name}\n${it.readText()}") }
        services.values.forEach { it.destroy() }
        services.clear()
        activities.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        activities.clear()
    }
}

/** Presses keys of the main screen by id. */
fun MainActivity.press(vararg ids: Int) = ids.forEach { findViewById<android.view.View>(it).performClick() }

/** Presses the keypad's digits and stars as a user would. */
fun MainActivity.dial(keys: String) = keys.forEach {
    findViewById<android.view.View>(resources.getIdentifier(if (it == '*') "keyStar" else "key$it", "id", packageName)).performClick()
}

/*
 * Runs a phone dialer screen where keypad input builds either a number (DIAL stage) or an account
 * PIN (PIN stage), and the tariff for that number or the validity of that PIN is fetched from a
 * web daemon client. Replies come back from background coroutines through a main-thread Handler as
 * MSG_DIAL_INFO_UPDATE, which re-applies stage rules, button states and the dial view model. The
 * SIP service is stopped and started from shared preferences through SipCommand, and its
 * broadcasts arrive through a receiver that exists only between onResume and onPause. Those
 * broadcasts, or the call buttons, launch CallActivity, and a connected call's returned CDR is
 * added to the front of the call list. When the app is device owner it pins itself in lock task
 * mode and keeps the system bars hidden. The Handler is built in onCreate before onPostCreate
 * calls updatePrefs, which posts to it.
 */
package ru.ixsarix.xiphone

import android.Manifest
import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.UserManager
import android.provider.Settings
import android.text.format.DateFormat
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import java.io.File
import java.util.ArrayList
import java.util.Date
import java.util.Timer
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import ru.ixsarix.sipservice.SipAccountData
import ru.ixsarix.sipservice.SipCommand
import ru.ixsarix.utils.isIPv4

class MainActivity : AppCompatActivity() {
    private val logTag = "xiPhone.Main"
    private val logger = XiPhoneApp.getLogger()

    /**
     * Message codes are matched against msg.what in the Handler built in onCreate; KEY_DIAL_INFO
     * is the bundle key that dialInfo is saved and restored under.
     */
    companion object Keys {
        const val KEY_DIAL_INFO = "dialInfo"
        const val MSG_ACTION_TIMEOUT = 20
        const val MSG_SHOW_TOAST = 101
        const val MSG_WRITE_LOG = 102
        const val MSG_DIAL_INFO_UPDATE = 1
        const val MSG_CDRS_UPDATED = 3
        const val MSG_CONFIG_UPDATED = 6
        const val MSG_ABOOK_UPDATED = 7
        const val MSG_SIP_UPDATED = 8
    }

    // device admin
    private lateinit var devicePolicyManager: DevicePolicyManager
    private lateinit var deviceAdminName: ComponentName
    /**
     * isDeviceOwner is read in onPostCreate and chooses between local lock task calls and launcher
     * intents for the hidden lock and unlock sequences.
     */
    private var isDeviceOwner = false
    /**
     * isLocked follows lock task state and only changes through setLocked; isOwnerLocked comes
     * from the launching intent and is never cleared in this class, so it alone keeps the menu
     * hidden and the bars immersive.
     */
    private var isLocked = false
    private var isOwnerLocked = false
    /**
     * Package whose MainActivity receives the explicit intents sent by doLauncherAction.
     */
    private val launcherPkg = "ru.ixsarix.xilauncher"

    // NFC
    private lateinit var nfcAdapter: NfcAdapter
    /**
     * Becomes true only after reader mode is enabled; it picks the PIN-stage hint text and lets a
     * typed PIN wait for a tag to bind.
     */
    private var isNfc = false

    // main gui
    private lateinit var toolbar: Toolbar
    private lateinit var addressPager: ViewPager
    private lateinit var pagerAdapter: MainPagerAdapter
    private lateinit var addressTabs: TabLayout

    // dial pad
    private lateinit var inputText: TextView
    private lateinit var keyBackspace: Button
    private lateinit var keyCall: ImageButton
    private lateinit var keyVideoCall: ImageButton
    private lateinit var keyClean: ImageButton

    // view models
    private val dialViewModel: DialViewModel by viewModels()
    private val abookViewModel: AbookViewModel by viewModels()
    private val cdrsViewModel: CdrsViewModel by viewModels()

    // WebDaemon client
    private lateinit var webdaemon: WebDaemonClient

    // stages
    enum class Stage { NULL, DIAL, PIN }

    /**
     * Starts at NULL so that the first setStage(DIAL) actually runs the DIAL branch instead of
     * returning early.
     */
    private var stage = Stage.NULL
    /**
     * input is the visible text; hiddenInput collects a star followed by digits while input is
     * empty, and its setter counts a change as user activity.
     */
    private var input = ""
    internal var hiddenInput = ""
        set(v) {
            if (v == field) return
            lastActionTime = System.currentTimeMillis()
            field = v
        }
    /**
     * True after a typed PIN passes the balance check on an NFC device; the next scanned tag is
     * then bound to that PIN instead of being used to log in.
     */
    private var waitTag = false
    /**
     * Refreshed on every user action and on resume, and the timer started in onResume reads it
     * through ResumeTimerRunnable.
     */
    internal var lastActionTime = System.currentTimeMillis()

    // data
    internal var dialInfo = DialInfo()
    private var abook = Abook()
    private var redirect = Redirect()
    private var cdrs = Cdrs()

    // update timer
    internal lateinit var handler: Handler
    private var timer: Timer? = null

    // SIP
    internal var accountData: SipAccountData? = null
    /**
     * Starts true so that the first restartSip call stops any running service before the delayed
     * second call starts it.
     */
    private var isServiceStarted = true
    internal var online = false
    /**
     * Set each time a ":reg" broadcast arrives.
     */
    internal var lastReg = System.currentTimeMillis()
    /**
     * Time of the last SIP start; restartSip does nothing within 30 seconds of it, and 0 lets the
     * next call pass at once.
     */
    private var lastRestartSip = 0L

    // sdukt params
    private var sduktId = 0L
    /**
     * Set to one second after a keypress once the number has three or more digits; this class only
     * writes it.
     */
    internal var checkTariffTime = 0L

    // statuses
    private var status = "."
    private var substatus = "-"
    /**
     * Set when a call broadcast opens CallActivity, so later broadcasts are dropped until onResume
     * clears it.
     */
    private var isCalling = false

    /**
     * Entering DIAL restores the visible text from dialCdr.numB, and entering PIN clears it.
     * Because stage is changed before setInput runs, clearing the text in PIN leaves numB
     * untouched, because setInput only writes numB in DIAL.
     */
    private fun setStage(v: Stage) {
        if (v == stage) return
        stage = v
        val stageName = when (v) {
            Stage.NULL -> "NULL"
            Stage.DIAL -> {
                dialInfo.userHint = resources.getString(R.string.dial_user_hint_dial)
                setInput(dialInfo.dialCdr.numB)
                "DIAL"
            }

            Stage.PIN -> {
                dialInfo.userHint = resources.getString(
                    if (isNfc) R.string.dial_user_hint_pin_or_nfc
                    else R.string.dial_user_hint_pin
                )
                setInput("")
                "PIN"
            }
        }
        logger.d(logTag, "stage: $stageName")
    }

    /**
     * Setting the same value returns early. Any real change drops waitTag and the hidden sequence
     * and shows the first pager page. In DIAL the text is mirrored into numB, and a text shorter
     * than two characters resets tariffCost to -1, meaning unknown.
     */
    private fun setInput(v: String) {
        if (v == input) return
        input = v
        waitTag = false
        hiddenInput = ""
        inputText.text = v
        addressPager.currentItem = 0
        if (stage == Stage.DIAL) {
            dialInfo.dialCdr.numB = v
            if (v.length < 2) dialInfo.dialCdr.tariffCost = -1
        }
        updateDialInfo()
    }

    /**
     * Call buttons need more than two characters plus one of: a platform other than "sdukt", a
     * known tariff (cost >= 0), or an IPv4 number. For example, on "sdukt" the number "8123" with
     * cost -1 stays disabled, and the same number with cost 0 is enabled.
     */
    private fun updateDialInfo() {
        lastActionTime = System.currentTimeMillis()
        enableCallButtons(
            dialInfo.dialCdr.numB.length > 2 &&
                    ((dialInfo.platformName != "sdukt") || dialInfo.dialCdr.tariffCost >= 0 || dialInfo.dialCdr.numB.isIPv4())
        )
        enableCleanButton(dialInfo.dialCdr.numB.isNotEmpty())
        dialViewModel.updateDialInfo(dialInfo)
    }

    /**
     * numB is cleared before setInput and setStage, so when the stage was PIN the switch to DIAL
     * restores an empty number. The call history is emptied as well.
     */
    private fun clearDialInfo(reason: String = "") {
        logger.d(logTag, "${if (reason.isNotEmpty()) "[$reason] " else ""}clear dial info")
        dialInfo.dialPIN = ""
        dialInfo.dialCdr.initialBalance = -1
        dialInfo.dialCdr.tariffCost = -1
        dialInfo.dialCdr.numB = ""
        setInput("")
        hiddenInput = ""
        setStage(Stage.DIAL)
        updateDialInfo()
        cdrs.items.clear()
        updateCdrs()
    }

    private fun updateAbook() = abookViewModel.updateAbook(abook)

    private fun updateCdrs() = cdrsViewModel.updateCdrs(cdrs)

    /**
     * The equality checks here and in setSubstatus skip redundant toolbar writes.
     */
    private fun setStatus(v: String) {
        if (status == v) return
        toolbar.title = v
        status = v
    }

    internal fun setSubstatus(v: String) {
        if (substatus == v) return
        toolbar.subtitle = v
        substatus = v
    }

    /**
     * The toolbar navigation icon shows registration state: green when online, clean when not.
     */
    private fun setOnline(v: Boolean) {
        if (v == online) return
        toolbar.setNavigationIcon(if (v) R.drawable.hr_green else R.drawable.hr_clean)
        logger.d(logTag, "online -> $v")
        online = v
    }

    /**
     * After the preferences screen closes, settings are re-read and lastRestartSip is zeroed so
     * that the SIP restart passes the 30-second gate.
     */
    private val prefLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            logger.d(logTag, "preferences result: $result")
            updatePrefs()
            lastRestartSip = 0L
            restartSip("prefLauncher")
            setSubstatus("")
        }

    private val activityLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->

        }

    /**
     * Turns a bundle into a CallActivity intent. The "cdr" key is read as a CdrItem parcelable,
     * using the typed getter on API 33 and later, and every other key is read with getString, so
     * values that are not strings are not copied. parseResult hands back the result intent
     * whatever the result code.
     */
    class CallActivityContract : ActivityResultContract<Bundle, Intent?>() {
        override fun parseResult(resultCode: Int, intent: Intent?): Intent? = intent
        override fun createIntent(context: Context, input: Bundle): Intent {
            val intent = Intent(context, CallActivity::class.java)
            input.keySet().forEach { key ->
                if (key == "cdr") {
                    val item: CdrItem? =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) input.getParcelable(
                            key,
                            CdrItem::class.java
                        ) else
                            @Suppress("DEPRECATION") input.getParcelable<CdrItem>(key)
                    item?.let { intent.putExtra(key, it) }
                } else
                    input.getString(key)?.let { value -> intent.putExtra(key, value) }
            }
            return intent
        }
    }

    /**
     * The reason shown comes from the CDR, then the "reason" extra, then "?". Only a CDR that
     * connected and has a number is added to the history and sent through SduktCommand. Its final
     * balance becomes the next initial balance, and SIP is restarted subject to the 30-second
     * gate.
     */
    private val callLauncher =
        registerForActivityResult(CallActivityContract()) { intent ->
            lastActionTime = System.currentTimeMillis()
            if (intent != null) {
                val cdr: CdrItem? =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) intent.getParcelableExtra(
                        "cdr",
                        CdrItem::class.java
                    ) else
                        @Suppress("DEPRECATION") intent.getParcelableExtra<CdrItem>("cdr")
                val reason = cdr?.reason ?: intent.getStringExtra("reason") ?: "?"
                setSubstatus(reason)
                logger.d(logTag, "call result: $reason")
                if (cdr != null) {
                    logger.d(logTag, "CDR: ${cdr.toJSON(sduktId)}")
                    if (cdr.connectTime > 0 && cdr.numB.isNotEmpty()) {
                        cdrs.items.add(0, cdr)
                        updateCdrs()
                        SduktCommand.sendCdr(this, cdr)
                    }
                    dialInfo.dialCdr.initialBalance = cdr.finalBalance
                    setStage(Stage.DIAL)
                    restartSip("callLauncher")
                }
            } else logger.d(logTag, "call result: null")
        }

    /**
     * Lock task is tried only when the device-admin activation prompt returns RESULT_OK.
     */
    private val adminLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            logger.d(logTag, "admin request result: $result")
            if (result.resultCode == Activity.RESULT_OK) lockTask("actResult")
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A crash file left by the previous run is zipped and copied to dataDir/crash under a name
        // prefixed with the archive's modification time in yyyyMMddHHmmss_ form. The log is then
        // cleaned in either branch.
        if (logger.crashFile.exists()) {
            val archive = logger.zip()
            // save crash file
            val dir = File(dataDir, "crash")
            if (!dir.exists()) dir.mkdirs()
            val fileName =
                "${
                    DateFormat.format(
                        "yyyyMMddHHmmss_",
                        Date(archive.lastModified())
                    )
                }${archive.name}"
            val outFile = File(dir, fileName)
            // The copy result, "ok" or "X:" plus the message, is built before logger.clean() and
            // logged after it, so the outcome survives in the fresh log.
            val writeCrash = "save crash file [${outFile.toPath()}]: ${try {
                archive.copyTo(outFile, overwrite = true)
                "ok"
            } catch (e: Exception) {
                "X:${e.message}"
            }}"
            logger.clean()
            logger.d(logTag, writeCrash)
        } else logger.clean()
        logger.d(logTag, "create")
        logger.sysinfo(logTag)

        webdaemon = XiPhoneApp.getWebDaemonClient()

        // NFC adapter
        try {
            // When there is no adapter, the assignment or the isEnabled call throws, and the catch
            // below reports NFC as unavailable.
            nfcAdapter = NfcAdapter.getDefaultAdapter(this)
            if (nfcAdapter.isEnabled) {
                // The tag ID is turned into uppercase hex, two digits per byte, so the bytes 0x04
                // 0xA1 give "04A1". Tags matter only in the PIN stage: with waitTag and a verified
                // PIN the tag is bound to that PIN, and otherwise "*" plus the hex is checked as
                // the PIN.
                nfcAdapter.enableReaderMode(this, {
                    var tag = ""
                    (it.id).forEach { id ->
                        tag += String.format("%02X", id)
                    }
                    logger.d(logTag, "nfcCallback: tag=$tag")
                    if ((stage == Stage.PIN) && tag.isNotEmpty()) {
                        if (waitTag && dialInfo.dialPIN.isNotEmpty()) {
                            waitTag = false
                            saveTag(dialInfo.dialPIN, tag)
                        } else queryWebDaemon("nfc", "*$tag")
                    }
                }, NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or
                        NfcAdapter.FLAG_READER_NFC_F or NfcAdapter.FLAG_READER_NFC_V or
                        NfcAdapter.FLAG_READER_NFC_BARCODE or NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS, null)
                isNfc = true
            }
            logger.d(logTag, "NFC adapter ${if (isNfc) "enabled" else "disabled"}")
        } catch (_: Exception) {
            logger.d(logTag, "NFC adapter is not available")
        }

        // device owner
        devicePolicyManager = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        deviceAdminName = ComponentName(this, XiDeviceAdminReceiver::class.java)
        // A launcher-provided "isLocked" extra locks the UI before any layout exists.
        isOwnerLocked = intent.getBooleanExtra("isLocked", false)
        logger.d(logTag, "owner lock: $isOwnerLocked")
        if (isOwnerLocked) setLocked(true, "create")

        // toolbar
        setContentView(R.layout.main_activity)
        toolbar = findViewById(R.id.mainToolbar)

        // pager
        addressPager = findViewById(R.id.mainPager)
        pagerAdapter = MainPagerAdapter(this, supportFragmentManager)
        addressPager.adapter = pagerAdapter
        addressTabs = findViewById(R.id.tabLayout)
        addressTabs.setupWithViewPager(addressPager)

        // dial key pad
        keyBackspace = findViewById(R.id.keyBackspace)
        // A long press on backspace clears the whole input through onLongClick.
        keyBackspace.setOnLongClickListener { onLongClick(it) }
        keyCall = findViewById(R.id.keyCall)
        keyVideoCall = findViewById(R.id.keyVideoCall)
        keyClean = findViewById(R.id.keyClean)
        enableCallButtons(false)
        enableCleanButton(false)

        inputText = findViewById(R.id.inputText)

        setSupportActionBar(toolbar)

        // handler
        handler = Handler(Looper.getMainLooper()) { msg ->
            val data: String? = msg.obj as String?
            logger.d(logTag, "msg: ${msg.what} $data")
            when (msg.what) {
                MSG_DIAL_INFO_UPDATE -> {
                    // Switches to PIN automatically for a paid 11-digit number starting with '8'.
                    // For example, "81234567890" with cost 5 moves to PIN, while cost 0 or -1
                    // stays in DIAL.
                    if (stage == Stage.DIAL
                        && dialInfo.dialCdr.numB.length == 11 && dialInfo.dialCdr.numB[0] == '8'
                        && dialInfo.dialCdr.tariffCost > 0
                    ) setStage(Stage.PIN)
                    updateDialInfo()
                }

                MSG_ABOOK_UPDATED -> updateAbook()

                MSG_CDRS_UPDATED -> updateCdrs()

                // A pending number is cleared, with obj as the logged reason, before the saver
                // screen opens, and the saver receives the combined lock flag.
                MSG_ACTION_TIMEOUT -> {
                    if (dialInfo.dialCdr.numB.isNotEmpty()) clearDialInfo(data ?: "")
                    startActivity(
                        Intent(this, SaverActivity::class.java)
                            .putExtra("isLocked", isLocked || isOwnerLocked)
                    )
                }

                MSG_CONFIG_UPDATED -> updatePrefs()

                MSG_SIP_UPDATED -> restartSip(data ?: "MSG_SIP_UPDATED")

                MSG_SHOW_TOAST -> {
                    if (data != null) Toast.makeText(this, data, Toast.LENGTH_SHORT).show()
                }

                MSG_WRITE_LOG -> if (data != null) logger.d(logTag, data)

                else -> logger.d(logTag, "  -> unknow")
            }
            true
        }

        // restore state
        savedInstanceState?.let {
            logger.d(logTag, "restore instance state")
            // Runs while stage is still NULL, so setInput only repaints the text and does not
            // write numB back.
            dialInfo = savedInstanceState.getParcelable(KEY_DIAL_INFO) ?: DialInfo()
            setInput(dialInfo.dialCdr.numB)
        }

        setStatus("")
        setSubstatus("")

        try {
            // A failure to start SduktCommand is only logged and does not stop creation.
            SduktCommand.start(this)
        } catch (e: Exception) {
            logger.d(logTag, "X: ${e.message}")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        logger.d(logTag, "save instance state")
        outState.putParcelable(KEY_DIAL_INFO, dialInfo)
    }

    /**
     * permissions and grantResults are read by the same index, one log line per requested
     * permission.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        permissions.indices.forEach {
            logger.d(
                logTag,
                "  -> request [$requestCode] permissions(${permissions[it]}): ${grantResults[it] == PackageManager.PERMISSION_GRANTED}"
            )
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // permissions
        if (savedInstanceState == null) {
            val askPermissions = arrayOf(
                Manifest.permission.WAKE_LOCK,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.NFC,
            )
            val permissions = ArrayList<String>()
            askPermissions.forEach {
                if (checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED) permissions.add(
                    it
                )
            }
            if (permissions.isNotEmpty()) {
                logger.d(logTag, "request permissions: ${permissions.joinToString(",")}")
                requestPermissions(permissions.toTypedArray(), 1)
            }
        }

        // admin
        isDeviceOwner = devicePolicyManager.isDeviceOwnerApp(this.packageName)
        logger.d(logTag, "device owner: $isDeviceOwner")
        // A device-owner app pins itself at once if its admin component is active; otherwise it
        // opens the system activation prompt, and adminLauncher locks on success.
        if (isDeviceOwner) {
            if (devicePolicyManager.isAdminActive(deviceAdminName)) {
                logger.d(logTag, "admin enabled")
                lockTask("onCreate")
            } else {
                logger.d(logTag, "try enable admin ")
                adminLauncher.launch(Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN).apply {
                    putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdminName)
                    putExtra(
                        DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                        resources.getString(R.string.device_admin_enable_alert)
                    )
                })
            }
        }

        // Runs after the Handler exists, because updatePrefs posts MSG_ABOOK_UPDATED.
        updatePrefs()
    }

    /**
     * invalidateOptionsMenu makes onCreateOptionsMenu run again, so menu visibility follows the
     * new lock state; the toast shows the state and its source, such as "locked(create)".
     */
    private fun setLocked(v: Boolean, src: String) {
        if (v == isLocked) return
        val status = "${if (v) "locked" else "unlocked"}($src)"
        logger.d(logTag, "  -> $status")
        Toast.makeText(this, status, Toast.LENGTH_SHORT).show()
        isLocked = v
        invalidateOptionsMenu()
    }

    private fun showNavigation() {
        // Either lock flag selects sticky immersive mode with the navigation and status bars
        // hidden, and 0 brings the bars back.
        val flags =
            if (isLocked || isOwnerLocked) (View.SYSTEM_UI_FLAG_IMMERSIVE or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or // hide nav bar
                    View.SYSTEM_UI_FLAG_FULLSCREEN or // hide status bar
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) else 0
        window.decorView.systemUiVisibility = flags
    }

    private fun lockTask(src: String) {
        logger.d(logTag, "try lock [$src] ...")
        try {
            logger.d(logTag, "  -> setup")
            // Lock task is permitted only for packages on this list, so the package must be added
            // before the isLockTaskPermitted check.
            devicePolicyManager.setLockTaskPackages(deviceAdminName, arrayOf(this.packageName))
            if (devicePolicyManager.isLockTaskPermitted(this.packageName)) {
                logger.d(logTag, "  -> lock permitted")
                startLockTask()
                devicePolicyManager.addUserRestriction(
                    deviceAdminName,
                    UserManager.DISALLOW_SYSTEM_ERROR_DIALOGS
                )
                // Keeps the screen on while charging from AC, USB or wireless: the bitmask 1 | 2 |
                // 4 is written as "7".
                devicePolicyManager.setGlobalSetting(
                    deviceAdminName,
                    Settings.Global.STAY_ON_WHILE_PLUGGED_IN,
                    (BatteryManager.BATTERY_PLUGGED_AC or BatteryManager.BATTERY_PLUGGED_USB or BatteryManager.BATTERY_PLUGGED_WIRELESS).toString()
                )
                setLocked(true, src)
                showNavigation()
                // The system can show the bars again on its own, so immersive flags are re-applied
                // on every system UI visibility change; onWindowFocusChanged does the same after
                // focus changes.
                @Suppress("DEPRECATION")
                window.decorView.setOnSystemUiVisibilityChangeListener { showNavigation() }
            }
        } catch (e: Exception) {
            logger.d(logTag, "  X:${e.message}")
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        showNavigation()
        super.onWindowFocusChanged(hasFocus)
    }

    /**
     * Failures, for example when lock task mode is not active, are only logged, and the state
     * stays as it was.
     */
    private fun unlockTask(src: String) {
        logger.d(logTag, "try unlock [$src]...")
        try {
            stopLockTask()
            devicePolicyManager.clearUserRestriction(
                deviceAdminName,
                UserManager.DISALLOW_SYSTEM_ERROR_DIALOGS
            )
            setLocked(false, src)
            showNavigation()
        } catch (e: Exception) {
            logger.d(logTag, "  X:${e.message}")
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        logger.d(logTag, "create options menu (locked=$isLocked)")
        menuInflater.inflate(R.menu.main_menu, menu)
        // Uses toolbar.menu because the toolbar is the support action bar; every item is hidden
        // while either lock flag is set.
        for (i in 0 until toolbar.menu.size()) {
            toolbar.menu.getItem(i).isVisible = !(isLocked || isOwnerLocked)
        }
        return true
    }

    override fun onResume() {
        super.onResume()
        logger.d(logTag, "resume [${intent.action}]")
        // A new receiver is made on each resume and registered as not exported, so only this app's
        // broadcasts with these four actions reach processBroadcast.
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = processBroadcast(intent)
        }
        val intentFilter = IntentFilter()
        intentFilter.addAction("SipMessage")
        intentFilter.addAction("SduktMessage")
        intentFilter.addAction("XiPhone Broadcast Message")
        intentFilter.addAction("XiAccessibility Broadcast Message")
        ContextCompat.registerReceiver(this, broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
        // When offline or returning from a call, the dialer goes back to DIAL and SIP is restarted
        // 200 ms later.
        if (!online || isCalling) {
            setStage(Stage.DIAL)
            isCalling = false
            handler.postDelayed({ restartSip("onResume") }, 200)
        }
        lastActionTime = System.currentTimeMillis()
        // Ticks once a second, starting one second after resume, and posts ResumeTimerRunnable to
        // the UI thread; onPause cancels it.
        timer = kotlin.concurrent.fixedRateTimer("main", false, 1000L, 1000L) {
            runOnUiThread(ResumeTimerRunnable(this@MainActivity))
        }
    }

    override fun onPause() {
        super.onPause()
        logger.d(logTag, "pause")
        // Pairs with the registration in onResume; the receiver and timer exist only while the
        // activity is resumed.
        unregisterReceiver(broadcastReceiver)
        timer?.cancel()
    }

    override fun onDestroy() {
        super.onDestroy()
        logger.d(logTag, "destroy")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // About and tests use a launcher with an empty result callback; preferences use
            // prefLauncher so that settings are applied when the screen returns.
            R.id.menu_about -> activityLauncher.launch(Intent(this, AboutActivity::class.java))
            R.id.menu_prefs -> prefLauncher.launch(Intent(this, PrefActivity::class.java))
            R.id.menu_tests -> activityLauncher.launch(Intent(this, TestActivity::class.java))
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Works in two steps. If the service is marked started, it is stopped, the gate is reset, and
     * the method calls itself again after 1 s with "+" added to the source. The second call builds
     * the account from preferences and starts it. For example, a call at t=0 stops the service,
     * the start happens at t=1 s, and a call at t=20 s returns early.
     */
    internal fun restartSip(src: String) {
        if (System.currentTimeMillis() - lastRestartSip < 30000) return
        setOnline(false)
        setStatus("")
        if (isServiceStarted) {
            logger.d(logTag, "stop SIP [$src]")
            try {
                SipCommand.stop(this)
            } catch (e: Exception) {
                logger.d(logTag, "  X: ${e.message}")
            }
            isServiceStarted = false
            lastRestartSip = 0L
            handler.postDelayed({ restartSip("$src+") }, 1000)
            return
        }
        // start service
        val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        var user = prefs.getString("sip_user", "") ?: ""
        // The user name "$SDUKTID" is replaced by the numeric sduktId once that is positive.
        if (user == "\$SDUKTID" && sduktId > 0) user = sduktId.toString()
        val pass = prefs.getString("sip_pass", "") ?: ""
        val host = prefs.getString("sip_host", "") ?: ""
        // A port or DSCP value that does not parse falls back to 5060 or 0.
        val port = (prefs.getString("sip_port", "5060") ?: "5060").toLongOrNull() ?: 5060L
        val stun = prefs.getString("sip_stun", "") ?: ""
        accountData = SipAccountData(user, pass, host, port, stun)
        val dscp = (prefs.getString("video_qos_dscp", "0") ?: "0").toShortOrNull() ?: 0
        try {
            // Both user and host must be non-empty for a registered account; otherwise the service
            // is started with no account.
            if (accountData?.user?.isNotEmpty() == true && accountData?.host?.isNotEmpty() == true) {
                logger.d(
                    logTag,
                    "start SIP [$src]: ${accountData!!.user}@${accountData!!.host}"
                )
                SipCommand.start(this, accountData, dscp)
            } else {
                logger.d(logTag, "start SIP [$src]: local")
                SipCommand.start(this, null, dscp)
            }
            isServiceStarted = true
        } catch (e: Exception) {
            logger.d(logTag, "X(restartSIP): ${e.message}")
        }
        // Recorded even when the start threw, so retries wait the full 30 seconds.
        lastRestartSip = System.currentTimeMillis()
    }

    /**
     * A redirect rule that matches rewrites the number as a free redirect call (callType 3, cost
     * 0) and posts an update without querying. Otherwise an IPv4 number returns true with no
     * query, and any other number returns queryWebDaemon's result.
     */
    internal fun checkTariff(src: String, num: String = ""): Boolean {
        val phone = if (num.isEmpty()) dialInfo.dialCdr.numB else num
        logger.d(logTag, "[$src] checkTariff(${phone})")
        val redirected = redirect.process(phone)
        if (redirected.isNotEmpty()) {
            dialInfo.dialCdr.numB = redirected
            dialInfo.dialCdr.callType = 3 // redirect
            dialInfo.dialCdr.tariffCost = 0
            dialInfo.dialCdr.tariffInterval = 0
            dialInfo.dialCdr.tariffZone = 0
            logger.d(logTag, "  -> $redirected")
            handler.sendEmptyMessage(MSG_DIAL_INFO_UPDATE)
        } else return if (!phone.isIPv4()) queryWebDaemon(src, phone) else true
        return true
    }

    /**
     * Returns false when the platform is not "sdukt" or no id is set. True only means a background
     * job was launched. That job first refreshes the platform info when the version is unknown or
     * the last attempt failed, then checks the tariff in DIAL or the PIN in PIN.
     */
    private fun queryWebDaemon(src: String, num: String = ""): Boolean {
        if (dialInfo.platformName != "sdukt") return false
        if (sduktId == 0L) {
            dialInfo.platformError = resources.getString(R.string.platform_error_no_id)
            updateDialInfo()
            return false
        }
        GlobalScope.launch {
            try {
                if (dialInfo.platformVersion == 0 || dialInfo.platformError.isNotEmpty()) {
                    try {
                        logger.d(logTag, "webdaemon.getInfo() ...")
                        val (response, data) = webdaemon.getInfo()
                        logger.d(logTag, "  -> ${response.status}")
                        when {
                            // Status code 0 from the client is treated as unreachable. The finally
                            // block still posts an update after each early return, so the error
                            // reaches the screen.
                            response.statusCode == 0 -> {
                                dialInfo.platformError =
                                    resources.getString(R.string.platform_status_unavailable)
                                return@launch
                            }

                            response.statusCode == 200 && data != null -> {
                                logger.d(logTag, "  -> ${webdaemon.serverVersion}")
                                dialInfo.platformVersion = webdaemon.serverVersionCode
                                // Servers reporting a version code below 110 are refused, and the
                                // tariff and PIN steps are skipped.
                                if (dialInfo.platformVersion < 110) {
                                    logger.d(logTag, "  -> version too low")
                                    dialInfo.platformError = resources.getString(
                                        R.string.platform_error_uncompatible,
                                        dialInfo.platformVersion
                                    )
                                    return@launch
                                }
                                dialInfo.platformError = ""
                            }

                            else -> {
                                dialInfo.platformError = response.status
                                return@launch
                            }
                        }
                    } finally {
                        handler.sendEmptyMessage(MSG_DIAL_INFO_UPDATE)
                    }
                }
                try {
                    // The stage is read when the coroutine runs, not when it was launched.
                    // tariffCost is reset to -1 first, so the call buttons stay disabled until a
                    // reply arrives.
                    if (stage == Stage.DIAL) {
                        dialInfo.dialCdr.tariffCost = -1
                        dialInfo.tariffError = ""
                        val phone = if (num.isEmpty()) dialInfo.dialCdr.numB else num
                        logger.d(logTag, "[$src] webdaemon.getTariff($sduktId,$phone) ...")
                        val (response, data) = webdaemon.getTariff(sduktId, phone)
                        logger.d(logTag, "  -> ${response.status}")
                        when {
                            // A 4xx or 5xx reply leaves the cost at -1 and sets no message.
                            response.statusCode >= 400 -> {}

                            response.statusCode != 200 -> dialInfo.platformError =
                                response.statusText

                            data != null -> {
                                // Missing fields fall back to zone -1, call type 0, cost -1 and a
                                // 60-second interval.
                                dialInfo.dialCdr.tariffZone = data.optInt("zone", -1)
                                dialInfo.dialCdr.callType = data.optInt("calltype", 0)
                                dialInfo.dialCdr.tariffCost = data.optInt("cost", -1)
                                dialInfo.dialCdr.tariffInterval =
                                    data.optInt("interval", 60)
                                dialInfo.dialCdr.numA = data.optString("numA")
                                logger.d(
                                    logTag,
                                    "  -> [${dialInfo.dialCdr.tariffZone}] ${dialInfo.dialCdr.tariffCost} / ${dialInfo.dialCdr.tariffInterval}"
                                )
                            }

                            else -> dialInfo.tariffError =
                                resources.getString(R.string.platform_error_no_tariff)
                        }
                    }
                    if (stage == Stage.PIN) {
                        dialInfo.pinError = ""
                        // num carries "*" plus the hex of an NFC tag when the check comes from the
                        // reader, and is empty when the PIN was typed.
                        val pin = if (num.isEmpty()) input else num
                        logger.d(logTag, "[$src] webdaemon.checkPin(***) ...")
                        if (pin.isNotEmpty()) {
                            val (response, data) = webdaemon.checkPin(pin)
                            logger.d(logTag, "  -> ${response.status}")
                            when {
                                response.statusCode >= 400 -> dialInfo.pinError =
                                    resources.getString(R.string.dial_pin_unknow)

                                response.statusCode != 200 -> dialInfo.pinError = response.statusText
                                data != null -> {
                                    dialInfo.dialCdr.account = data.optLong("account", -1)
                                    dialInfo.dialCdr.initialBalance =
                                        data.optInt("balance", -1)
                                    // Only a positive balance accepts the PIN. A typed PIN on an
                                    // NFC device also sets waitTag, so a tag scanned next is bound
                                    // to it.
                                    if (dialInfo.dialCdr.initialBalance > 0) {
                                        dialInfo.dialPIN = pin
                                        if (isNfc && !num.startsWith("*")) {
                                            waitTag = true
                                            dialInfo.userHint = resources.getString(
                                                R.string.dial_user_press_to_call_or_star
                                            )
                                        } else dialInfo.userHint =
                                            resources.getString(R.string.dial_user_press_to_call)
                                        logger.d(
                                            logTag,
                                            "  -> acc=${dialInfo.dialCdr.account} bal=${dialInfo.dialCdr.initialBalance}"
                                        )
                                    } else dialInfo.pinError =
                                        resources.getString(R.string.dial_pin_no_balance)
                                }

                                else -> dialInfo.pinError =
                                    resources.getString(R.string.dial_pin_no_balance)
                            }
                        } else logger.d(logTag, "  -> pin is not specified")
                    }
                } finally {
                    // Every path, including failed requests, posts MSG_DIAL_INFO_UPDATE so that
                    // the main thread re-applies the stage rules and button states.
                    handler.sendEmptyMessage(MSG_DIAL_INFO_UPDATE)
                }
            } catch (e: Exception) {
                logger.e(logTag, "X: ${e.message}")
            }
        }
        return true
    }

    private fun saveTag(pin: String, tag: String): Boolean {
        logger.d(logTag, "save nfc tag for pin (*** -> $tag) ...")
        // The PIN must be exactly 12 characters, which is the keypad limit in the PIN stage.
        if (pin.length != 12 || tag.isEmpty()) {
            logger.d(logTag, "  -> invalid pin or tag")
            return false
        }
        GlobalScope.launch {
            try {
                val (response, _) = webdaemon.saveTag(pin, tag)
                logger.d(logTag, "  -> ${response.status}")
                dialInfo.userHint = resources.getString(
                    when (response.statusCode) {
                        204 -> R.string.dial_user_hint_nfc_tag_ok
                        300 -> R.string.dial_user_hint_nfc_tag_exists
                        else -> R.string.dial_user_hint_nfc_tag_error
                    }
                )
            } catch (e: Exception) {
                logger.d(logTag, "  X:${e.message}")
                dialInfo.userHint = resources.getString(R.string.dial_user_hint_nfc_tag_error)
            }
            handler.sendEmptyMessage(MSG_DIAL_INFO_UPDATE)
        }
        return true
    }

    private fun updatePrefs(): List<String> {
        val updatedList = ArrayList<String>()
        val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val sduktUri = prefs.getString("sdukt_uri", "") ?: ""
        val uri = sduktUri.ifEmpty { "https://platform.example" }.let {
            if (!it.startsWith("http")) "https://$it" else it
        }
        logger.d(
            logTag,
            if (uri == sduktUri) "sduktUri: $uri" else "sduktUri [$sduktUri] incorrect, using $uri"
        )
        if (uri != webdaemon.url) {
            webdaemon.url = uri
            updatedList.add("sdukt_uri")
        }
        val id = (prefs.getString("sdukt_id", "0")?.toLongOrNull() ?: 0L)
        if (sduktId != id) {
            logger.d(logTag, "sduktId: $sduktId -> $id")
            sduktId = id
            // A changed id restarts SduktCommand so that it picks up the new value.
            SduktCommand.start(this)
            updatedList.add("sdukt_id")
        }
        val platform = (prefs.getString("tar_platform", "") ?: "")
        if (platform != dialInfo.platformName) {
            logger.d(logTag, "platform: ${dialInfo.platformName} -> $platform")
            dialInfo.platformName = platform
            updatedList.add("platform")
            // Only "sdukt" and "cocos" are kept as platform names; any other value becomes empty,
            // which lifts the tariff requirement on calls.
            when (dialInfo.platformName) {
                "sdukt" -> if (sduktId == 0L)
                    dialInfo.platformError = resources.getString(R.string.platform_error_no_id)

                "cocos" -> Unit
                else -> dialInfo.platformName = ""
            }
        }
        abook = Abook(prefs.getStringSet("abook", emptySet()) ?: emptySet())
        handler.sendEmptyMessage(MSG_ABOOK_UPDATED)
        redirect = Redirect(prefs.getStringSet("redirect", emptySet()) ?: emptySet())
        return updatedList
    }

    fun onClick(v: View) {
        val key = if (v is Button) v.text else ""
        when (v.id) {
            R.id.key0, R.id.key1, R.id.key2, R.id.key3, R.id.key4,
            R.id.key5, R.id.key6, R.id.key7, R.id.key8, R.id.key9 -> if (input.isEmpty() && hiddenInput.isNotEmpty()) hiddenInput =
                hiddenInput + key
            else {
                // Numbers may have up to 22 characters and PINs up to 12.
                val maxLen = if (stage == Stage.DIAL) 22 else 12
                if (input.length < maxLen) {
                    setInput(input + key)
                    if (stage == Stage.DIAL) {
                        // An 11-digit number starting with '8' with an unknown tariff is checked
                        // at once; shorter numbers from three digits on only set the deferred
                        // deadline.
                        if (input.length == 11 && input[0] == '8' && dialInfo.dialCdr.tariffCost < 0) {
                            checkTariff("key")
                        } else if (input.length >= 3) {
                            checkTariffTime = System.currentTimeMillis() + 1000
                        }
                    }
                    if (stage == Stage.PIN && input.length == 12) queryWebDaemon("key")
                }
            }

            // A hidden sequence runs when backspace is pressed and is then discarded whether or
            // not it matched. Without one, backspace deletes a character, and on empty input in
            // PIN it returns to DIAL.
            R.id.keyBackspace -> if (hiddenInput.isNotEmpty()) {
                logger.d(logTag, "hidden: $hiddenInput")
                when (hiddenInput) {
                    "*1478963" -> if (isDeviceOwner) unlockTask("keyCode") else doLauncherAction("unlock")
                    "*1578953" -> if (isDeviceOwner) lockTask("keyCode") else doLauncherAction("lock")
                    "*1593574628" -> finish()

                    "*3214789" -> {
                        abook = Abook()
                        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit()
                            .putStringSet("abook", abook.toStringSet()).apply()
                        handler.sendEmptyMessage(MSG_ABOOK_UPDATED)
                        handler.sendMessage(
                            handler.obtainMessage(
                                MSG_SHOW_TOAST, resources.getString(R.string.abook_cleaned)
                            )
                        )
                    }

                    "*753264" -> SduktCommand.touch(this, 256, false)
                    "*753265" -> SduktCommand.touch(this, 256, true)
                }
                hiddenInput = ""
            } else if (input.isNotEmpty()) setInput(input.dropLast(1))
            else if (stage == Stage.PIN) setStage(Stage.DIAL)

            R.id.keyCall, R.id.keyVideoCall -> {
                // In DIAL, free calls (platform other than "sdukt", cost exactly 0, or an IPv4
                // number) go straight through. A paid call needs a positive balance, and otherwise
                // switches to PIN. An unknown cost of -1 does nothing.
                if (dialInfo.dialCdr.numB == "") return
                if (stage == Stage.DIAL) {
                    if (dialInfo.platformName != "sdukt" || dialInfo.dialCdr.tariffCost == 0 || dialInfo.dialCdr.numB.isIPv4()) {
                        doCall(v.id == R.id.keyVideoCall)
                    } else {
                        if (dialInfo.dialCdr.tariffCost > 0) {
                            if (dialInfo.dialCdr.initialBalance > 0) doCall(v.id == R.id.keyVideoCall)
                            else setStage(Stage.PIN)
                        }
                    }
                } else {
                    if (dialInfo.dialCdr.initialBalance > 0) doCall(v.id == R.id.keyVideoCall)
                }
            }

            R.id.keyClean -> clearDialInfo("key")

            R.id.keyStar -> {
                // In DIAL with input ending in a digit, star adds '.', and a second press toggles
                // it to ':' and back. For example, "10" becomes "10.", then "10:", then "10.", so
                // IPv4 numbers can be typed. Otherwise star starts a hidden sequence.
                if (input.isNotEmpty() && stage == Stage.DIAL) {
                    var newInput = input
                    if (input.endsWith('.')) newInput = input.dropLast(1) + ":"
                    else if (input.endsWith(':')) newInput = input.dropLast(1) + "."
                    else if (input.last().isDigit()) newInput = "$input."
                    if (newInput != input) setInput(newInput)
                } else hiddenInput = "*"
                // After a PIN has passed and a tag is awaited, star shows the prompt to attach an
                // NFC tag.
                if (stage == Stage.PIN && dialInfo.dialPIN.isNotEmpty() && waitTag) {
                    dialInfo.userHint = resources.getString(R.string.dial_user_hint_attach_nfc)
                    updateDialInfo()
                }
            }
        }
    }

    private fun onLongClick(v: View): Boolean {
        // Always reports the long press as consumed, even when nothing was cleared.
        if (v.id == R.id.keyBackspace && input.isNotEmpty()) setInput("")
        return true
    }

    /**
     * An IPv4 target gets a "sip:" prefix. Video is dropped for 11-digit numbers starting with
     * '8', so "81234567890" always places a voice call. Paid calls also carry the account id and
     * PIN.
     */
    private fun doCall(video: Boolean) {
        var remoteUri = dialInfo.dialCdr.numB
        val isIp = remoteUri.isIPv4()
        if (isIp) remoteUri = "sip:$remoteUri"
        val isVideo = video && !(remoteUri.startsWith("8") && remoteUri.length == 11)
        val bundle = Bundle()
        bundle.putString("remoteUri", remoteUri)
        if (isVideo) bundle.putString("video", "1")
        bundle.putString("platform", dialInfo.platformName)
        if (!isIp && dialInfo.dialCdr.tariffCost > 0) {
            bundle.putString("paid", "1")
            bundle.putString("sduktId", sduktId.toString())
            bundle.putString("pin", dialInfo.dialPIN)
        }
        bundle.putParcelable("cdr", dialInfo.dialCdr)
        callLauncher.launch(bundle)
    }

    /**
     * Assigned anew in each onResume before registration, and unregistered in onPause.
     */
    private lateinit var broadcastReceiver: BroadcastReceiver

    private fun processBroadcast(intent: Intent) {
        if (intent.action != "SipMessage" && intent.action != "SduktMessage"
            && intent.action != "XiPhone Broadcast Message" && intent.action != "XiAccessibility Broadcast Message"
        ) return
        // All broadcasts are ignored while CallActivity opened by a broadcast is showing; any
        // "error" extra is shown and stops further handling.
        if (isCalling) return
        val msg = intent.getStringExtra("msg") ?: return
        // The first space-separated word is the action, and the substring offsets below skip that
        // word plus one space.
        val list = msg.split(" ")
        val action = list[0]
        logger.d(logTag, msg)

        val error = intent.getStringExtra("error")
        if (error != null) {
            logger.e(logTag, error)
            setSubstatus(error)
            return
        }

        when (action) {
            ":config" -> updatePrefs()

            ":input" -> {
                val c = msg.substring(6).trim()
                if (c.isNotEmpty()) {
                    // A URI ending with the SIP host is reduced to the part before '@'. For
                    // example, "101@h" becomes "101" when the host is "h".
                    val number = if (accountData != null && c.endsWith(accountData!!.host))
                        c.substringBefore('@') else c
                    addressPager.currentItem = 0
                    dialInfo.dialCdr.numB = number
                    dialInfo.dialCdr.tariffCost = -1
                    setStage(Stage.DIAL)
                    setInput(number)
                    checkTariff("input")
                }
            }

            ":codec" -> Unit

            ":preview" -> {}

            ":service" -> {
                // Codecs are set up only when the service reports that it started, first audio,
                // then video with the quality id from preferences.
                if (list.size < 2 || !list[1].startsWith("start")) return
                val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
                val audioCodecList = prefs.getString("audio_codec_mask", "") ?: ""
                SipCommand.setupCodecs(this, audioCodecList)
                val videoCodecList = prefs.getString("video_codec_mask", "") ?: ""
                val videoQuality = (prefs.getString("video_quality_id", "0") ?: "0").toInt()
                SipCommand.setupCodecs(this, videoCodecList, true, videoQuality)
            }

            ":account" -> {
                val data = msg.substring(8).trim().removePrefix("sip:")
                setStatus(data)
            }

            ":reg" -> {
                lastReg = System.currentTimeMillis()
                // Online means a registration code of exactly 200; the reason goes to the subtitle
                // unless it is "ok" in any letter case.
                setOnline(intent.getStringExtra("code")?.toInt() == 200)
                val reason = intent.getStringExtra("reason") ?: ""
                if (reason.lowercase() != "ok") setSubstatus(reason)
            }

            ":toast" -> {
                val text = msg.substring(6)
                handler.sendMessage(handler.obtainMessage(MSG_SHOW_TOAST, text.trim()))
            }

            ":call", ":incoming" -> {
                val state = intent.getStringExtra("state")?.toInt() ?: 0
                val reason = intent.getStringExtra("reason")
                    ?: intent.getStringExtra("error")
                    ?: msg.substring(6).trim()
                setSubstatus(reason)
                // States 1 to 4 open CallActivity with the broadcast's own extras plus a new
                // CdrItem, which CallActivityContract copies into the intent.
                if (state == 1 || state == 2 || state == 3 || state == 4) {
                    isCalling = true
                    val bundle = intent.extras ?: Bundle()
                    val time = intent.getStringExtra("time")?.toLong()
                        ?: System.currentTimeMillis()
                    val localUri = intent.getStringExtra("localUri") ?: ""
                    val remoteUri = intent.getStringExtra("remoteUri") ?: ""
                    val cdr = CdrItem(time, localUri, remoteUri, true)
                    bundle.putParcelable("cdr", cdr)
                    callLauncher.launch(bundle)
                }
            }

            ":update" -> {
                // Needs at least three words: the action, a size and a URL.
                if (list.size <= 2) return
                doLauncherAction("update", mapOf("size" to list[1], "url" to list[2]))
            }
        }
    }

    /**
     * Sends an explicit intent to the launcher's MainActivity, with msg used both as the intent
     * action and as the "msg" extra; the result is always true.
     */
    private fun doLauncherAction(msg: String, data: Map<String, String>? = null): Boolean {
        logger.d(logTag, "launcher action: $msg")
        val intent = Intent(msg)
        intent.component = ComponentName(launcherPkg, "$launcherPkg.MainActivity")
        intent.putExtra("msg", msg)
        data?.forEach { intent.putExtra(it.key, it.value) }
        startActivity(intent)
        return true
    }

    @Suppress("DEPRECATION")
    private fun enableCallButtons(v: Boolean) {
        // Both call buttons share one enabled state and one background, green when enabled and
        // gray when not.
        keyCall.isEnabled = v
        keyVideoCall.isEnabled = v
        val drawable = ResourcesCompat.getDrawable(
            resources, if (v) R.drawable.call_button else R.drawable.gray_button_background, theme
        )
        keyCall.background = drawable
        keyVideoCall.background = drawable
    }

    @Suppress("DEPRECATION")
    private fun enableCleanButton(v: Boolean) {
        // The clean button turns active with the hang-up background whenever a number is present.
        keyClean.isEnabled = v
        keyClean.background = ResourcesCompat.getDrawable(
            resources, if (v) R.drawable.hangup_button else R.drawable.gray_button_background, theme
        )
    }
}

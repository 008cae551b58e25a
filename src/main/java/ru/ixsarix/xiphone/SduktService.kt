/*
 * An Android background service that reports device status to a remote server through the
 * web-daemon client and acts on the reply. Intent commands and ticks from a fixed-rate timer are
 * both posted to one HandlerThread, so they are handled one at a time. The network work runs in
 * GlobalScope coroutines that read the same fields. updatePrefs, run for the "start" command, is
 * what loads a nonzero id here, and touch, sendCdr, config and pull all return early while id is
 * 0. A touch first flushes cached crash and call files. Only when none are queued does it send the
 * status report, whose reply can trigger a config pull that rewrites shared preferences or a rom
 * pull that is announced to the activity by broadcast.
 */
package ru.ixsarix.xiphone

import android.app.Service
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.text.format.DateFormat
import androidx.preference.PreferenceManager
import java.io.File
import java.util.Date
import java.util.Timer
import kotlin.concurrent.fixedRateTimer
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import ru.ixsarix.utils.Logger
import ru.ixsarix.utils.formatAge
import ru.ixsarix.utils.getLocalIFs
import ru.ixsarix.utils.getSystemInfo

/**
 * Returns START_STICKY, so after the OS kills it the service is recreated with a null intent and
 * stays idle, with id 0, until a "start" command arrives.
 */
class SduktService : Service() {

    // -- infrastructure
    val logTag = "xiPhone.Sdukt"
    val logger = Logger(XiPhoneApp.getLogDir(), "sdukt")
    val daemon = XiPhoneApp.getWebDaemonClient()              // web-daemon client

    // -- wrapped
    private val thread = HandlerThread(javaClass.simpleName, 1)
    /**
     * Bound to the thread's looper in onCreate; every command and timer tick is posted here, so
     * they run in arrival order and never overlap each other.
     */
    private lateinit var handler: Handler

    // -- data
    var id = 0L                                          // sdukt id
    /**
     * Built by updatePrefs, for example user "101" and host "pbx" give "101@pbx", user "101" with
     * no host gives "101", and an empty user gives "local".
     */
    private var numA = ""                                // caller (sip) sip@host

    // -- timer
    private var timer: Timer? = null

    // -- params
    private var period = 60                              // --sdukt-period
    /**
     * Set by both touch and sendCdr, even when they return early, so any command also pushes the
     * next timed touch a full period away.
     */
    private var lastTouch = 0L                           // epoch msec

    // -- prefs
    private lateinit var prefs: SharedPreferences

    // service created
    override fun onCreate() {

        super.onCreate()
        thread.start()
        handler = Handler(thread.looper)
        // The timer thread only posts to the handler, so onTimer runs on the handler thread. Ticks
        // come every minute, starting one second after creation, and period (in minutes) decides
        // which ticks actually touch.
        timer = fixedRateTimer(name = "sdukt", initialDelay = 1000L, period = 60000L) { handler.post { onTimer() } }
        prefs = PreferenceManager.getDefaultSharedPreferences(this)
        logger.d(logTag, "service created")
    }

    // service bound
    override fun onBind(intent: Intent?): IBinder? {
        // В данная момент сервис не участвует в обмене данными между Activity и самим сервисом.
        // Поэтому вернем null.
        logger.v(logTag, "service binded")
        return null
    }

    // service destroyed
    override fun onDestroy() {

        super.onDestroy()
        // The timer is cancelled before the thread quits so no new ticks are posted. quitSafely
        // still lets messages that are already due run.
        timer?.cancel()
        thread.quitSafely()
        logger.v(logTag, "service destroyed")
    }

    // service externally started
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // A null intent, as on a sticky restart, does nothing.
        if (intent != null) handler.post {

            // check action

            logger.d(logTag, "command: ${intent.action}")

            // For "touch", the sd bits are passed through to the server. Bit 0x100 also makes the
            // result show as a toast.
            when (intent.action) {
                "start" -> updatePrefs()
                "stop" -> stopSelf()
                "pull" -> pull("command", intent.getStringExtra("type") ?: "", @Suppress("UNCHECKED_CAST", "DEPRECATION") (intent.getSerializableExtra("args") as Map<String, String>?))
                "touch" -> touch("command", intent.getIntExtra("sd", 0), intent.getBooleanExtra("fullConfig", false))
                "config" -> config("command", intent.getStringExtra("opt") ?: "")
                "sendCdr" -> sendCdr("command", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                                                    intent.getParcelableExtra("cdr", CdrItem::class.java)
                                                else
                                                    intent.getParcelableExtra("cdr"))
                else -> logger.d(logTag, "  -> unknown command")
            }
        }

        // service should be re-launched after it was killed by Android OS

        return START_STICKY
    }

    // timer event fixed rate (see timer creation paramaters)
    private fun onTimer() {

        try {

            // touch on period

            val ms = System.currentTimeMillis()

            // A period of 0 or less turns off timed touches. Commands still work.
            if (period > 0) {

                // Integer division truncates, so with period 60 a gap of 59.9 minutes gives 59 and
                // waits for the next tick. With lastTouch still 0, the first tick always passes.
                val minutes = ((ms - lastTouch) / 60000L).toInt()

                if (minutes >= period)
                    touch("timer")
            }

        } catch(e: Exception) {

            logger.e(logTag, "timer: ${e.message}")
        }
    }

    // send broadcast to activity
    private fun broadcast(msg: String) {

        // Every message starts with a tag the activity can switch on: ":toast", ":config" or
        // ":update".
        sendBroadcast(Intent("SduktMessage").apply {
            putExtra("msg", msg)
        })
    }

    // read and normalize params
    private fun updatePrefs() {

        // A missing or non-numeric sdukt_id becomes 0, which disables every server call. A
        // non-numeric sdukt_period falls back to 60.
        logger.d(logTag, "update preferences...")

        // get sduktId
        // normalize id

        id = (prefs.getString("sdukt_id", "0") ?: "0").toLongOrNull() ?: 0L

        logger.d(logTag, "  id: $id")

        // get period                           from pref
        // normalize period

        period = (prefs.getString("sdukt_period", "60") ?: "60").toIntOrNull() ?: 60

        logger.d(logTag, "  period: $period")

        // fill sip@host

        numA = prefs.getString("sip_user", "") ?: ""

        if (numA.isNotEmpty()) {

            val host = prefs.getString("sip_host", "") ?: ""

            if (host.isNotEmpty())
                numA += "@$host"

        } else numA = "local"
    }

    // touch and process response
    private fun touch(src: String, sd: Int = 0, fullConfig: Boolean = false) {

        // update touch time
        // check id

        lastTouch = System.currentTimeMillis()

        // sd is logged in hex, for example 257 prints as 101.
        logger.d(logTag, "touch [$src]: sd=${Integer.toHexString(sd)} fullConfig=$fullConfig")

        // lastTouch is already updated here, so a touch without an id still delays the next timed
        // attempt by a full period.
        if (id == 0L) {

            logger.d(logTag, "  -> no id")

            return
        }

        // cancel touch
        // if cdrs are to be sent

        if (sendCdr("touch", null) > 0)
            // Queued crash or call files take priority. When sendCdr queues any, the status report
            // is skipped this round and is sent on a later touch, once the cache is empty.
            return

        // run sdukt coroutine

        GlobalScope.launch {

            // Runs on a background dispatcher, not the handler thread. It reads id and numA as
            // they stand when the coroutine reaches them.
            try {

                // put touch data

                logger.d(logTag, "touch ...")

                val info = getSystemInfo()

                // trim removes the stray space when only one of Device or Model is present.
                val json = JSONObject()
                    .put("id", id)
                    .put("ver", info["APP"])
                    .put("sd", sd)
                    .put("os", info["OS"])
                    .put("hw", "${info["Device"]} ${info["Model"]}".trim())

                if (numA.isNotEmpty())
                    json.put("numA", numA)

                val ifs = getLocalIFs()

                if (ifs.isNotEmpty()) {

                    // Only the first interface returned is reported.
                    val ni = ifs[0]

                    json.put("ip", ni.IP)
                        .put("mac", ni.MAC)
                }

                // touch

                val (resp, updates) = daemon.touch(id, json)

                logger.d(logTag, "  -> ${resp.status}")

                // message on operate

                if ((sd and 0x100) != 0)
                    // For example, sd = 0x101 has bit 0x100 set, so the response status is
                    // toasted. sd = 0x001 only logs it.
                    broadcast(":toast ${resp.status}")

                // setup lists

                var outConfigUpdates = if (fullConfig) "ALL" else ""
                var outRomUpdate = ""

                // process updates

                if (outConfigUpdates.isEmpty() && updates != null) {

                    for (i in 0 until updates.length()) {

                        val upd = updates.getString(i)

                        // For example, updates ["redirect", "rom 1.2.3", "abook"] give config
                        // "redirect,abook" and rom "1.2.3". If several rom entries appear, the
                        // last one wins.
                        if (upd.startsWith("rom"))
                            outRomUpdate = upd.removePrefix("rom").trim() // rom 1.2.3 -> 1.2.3
                        else
                            outConfigUpdates += "${if (outConfigUpdates.isEmpty()) "" else ","}$upd" // redirect,abook
                    }
                }

                // pull config
                // update prefs
                // update gui

                if (outConfigUpdates.isNotEmpty()) {

                    logger.d(logTag, "  -> config updates: $outConfigUpdates")
                    // config and pull each launch their own coroutine and return at once, so the
                    // two can run at the same time.
                    config("touch", outConfigUpdates)
                }

                // pull updated rom

                if (outRomUpdate.isNotEmpty()) {

                    logger.d(logTag, "  -> pull rom $outRomUpdate")
                    pull("touch", "rom", mapOf("ver" to outRomUpdate))
                }

            } catch (e: Exception) {

                // Failures are only logged. Nothing is retried until the next touch.
                logger.d(logTag, "  -> X:${e.message}")
            }
        }
    }

    // send crash call (live) or crash,cdr (cached)
    private fun sendCdr(src: String, cdr: CdrItem?): Int {

        // update touch time

        lastTouch = System.currentTimeMillis()

        // A null cdr means flushing the on-disk cache, as called from touch. A non-null cdr is a
        // live call from the "sendCdr" command and is sent alone.
        logger.d(logTag, "send crash & cdr [$src]: ${if (cdr != null) "live" else "cache"} ...")

        // check sduktId
        // check cdr

        if (id == 0L) {

            logger.d(logTag, "  -> no sduktId")

            return -1
        }

        // A live call with connectTime 0 is dropped outright and is not cached either.
        if (cdr != null && cdr.connectTime == 0L) {

            logger.d(logTag, "  -> zero time")

            return -1
        }

        // prepare cdr & crash json array

        val outFiles = ArrayList<File>()
        val crashFiles = ArrayList<File>()
        val cdrArray = JSONArray()

        // prepare files & cdrs

        if (cdr == null) {

            // crash file
            // cdr file
            val crashes = File(dataDir, "crash").listFiles()
            // listFiles returns null when the directory is missing or unreadable. Only when both
            // are null does this return before any file work.
            val cdrs = File(dataDir, "cdr").listFiles()

            if (crashes == null && cdrs == null) {

                logger.d(logTag, "  -> no crashes & cdrs")

                return 0
            }

            // at most 3 crashes per touch

            if (crashes != null && crashes.isNotEmpty()) {

                logger.d(logTag, "prepare crashes ...")

                // Up to 3 crash files are taken, in whatever order listFiles gives.
                for (crash in crashes) {
                    logger.d(logTag, "  -> $crash")
                    crashFiles.add(crash)
                    if (crashFiles.size >= 3) break
                }
            }

            // at most 10 calls per touch

            if (cdrs != null) {

                logger.d(logTag, "prepare calls ...")

                // A file is added to outFiles before it is parsed, so files with bad JSON are also
                // deleted after a successful post. The cap of 10 counts only parsed records: 12
                // files with 2 unparsable ones yield 12 listed files and 10 records.
                for (file in cdrs) {
                    logger.d(logTag, "  -> $file")
                    try {
                        outFiles.add(file)
                        cdrArray.put(JSONObject(file.readText()))
                    } catch (e: Exception) {
                        logger.d(logTag, "  -> X:${e.message}")
                    }
                    if (cdrArray.length() >= 10) break
                }
            }

        } else {    // if (cdr == null)

            // The live call goes without any cached crashes or calls.
            cdrArray.put(cdr.toJSON(id))
        }

        // check zero cdrs

        if (crashFiles.size == 0 && cdrArray.length() == 0) {

            // Reached, for example, when both directories exist but are empty, or when every call
            // file failed to parse and there are no crashes.
            logger.d(logTag, "  -> no crashes && cdrs")

            return 0
        }

        // run corountine to send cal from external
        // ... or from files

        GlobalScope.launch {

            // Decides, at the end, whether the live call is written to the cache for a later
            // retry.
            var deferredCdr = false

            try {

                // crashes

                if (crashFiles.size > 0) {

                    // send crashes

                    logger.d(logTag, "send crashes ...")

                    for (crashFile in crashFiles) {

                        // send crash to sdukt server

                        logger.d(logTag, "  $crashFile")

                        // The daemon reply decides whether the crash file is deleted. A file that
                        // is kept is retried on a later touch.
                        val (resp, removeFile) = daemon.postFile(id, crashFile.name, "crash", crashFile.readBytes())

                        logger.d(logTag, "  -> ${resp.status}")

                        // delete processed crashes

                        if (removeFile)
                            crashFile.delete()
                    }
                }

                // calls

                if (cdrArray.length() <= 0)
                    // Only the cache path can get here with crashes alone. The live path always
                    // has one record, so the save below is not reached from this branch.
                    deferredCdr = true
                else {

                    // send calls

                    logger.d(logTag, "send calls ...")

                    val (resp, text) = daemon.postCall(id, cdrArray)
                    // On a 2xx reply errTtl is 0, so every listed file is deleted. Otherwise only
                    // files at least a day old go: a 3-hour-old file (10800 s) is kept for retry,
                    // while a 2-day-old one is removed.
                    val errTtl = if (resp.statusCode in 200..299) 0L else 86400L
                    if (errTtl > 0) deferredCdr = true

                    logger.d(logTag, "  -> ${resp.status}")

                    // delete old cdrs

                    try {

                        logger.d(logTag, "  -> $text")

                        if (outFiles.size > 0) {

                            logger.d(logTag, "delete cdrs...")

                            for (cdrFile in outFiles) {

                                // delete cdrs
                                // skip new call

                                val age = (System.currentTimeMillis() - cdrFile.lastModified()) / 1000

                                if (age >= errTtl) {

                                    // delete file
                                    // write log

                                    val resDel = cdrFile.delete()

                                    logger.d(logTag, "  -> $cdrFile [${if (resDel) "ok" else "err"}, age ${formatAge(age)}]")
                                }
                            }
                        }

                    } catch (e: Exception) {

                        logger.d(logTag, "  -> X:${e.message}")
                    }

                } // if (cdrArray.length() <= 0)

            } catch (e: Exception) {

                logger.d(logTag, "  -> X:${e.message}")
                // An exception during crash upload also skips the call post, and it marks the live
                // call for caching.
                deferredCdr = true
            }

            // new call should be cached if not sent

            if (cdr != null && deferredCdr)
                // Runs on the coroutine thread, after the caller has long since returned.
                saveCdr(cdr)
        }

        // Returns how many items were queued, not how many were delivered. For example, 2 crashes
        // and 5 calls give 7, which makes touch skip its report.
        return crashFiles.size + cdrArray.length()
    }

    // save call to cache
    fun saveCdr(cdr: CdrItem) {

        val cdrDir = File(dataDir, "cdr")

        if (!cdrDir.exists())
            cdrDir.mkdirs()

        // The file name is the call time to the second, so two calls in the same second share a
        // name and the later one overwrites the earlier.
        val cdrFile = File(cdrDir, "${DateFormat.format("yyyyMMddHHmmss", Date(cdr.time))}.json")

        logger.d(logTag, "save cdr -> $cdrFile")

        try {

            // Written with the current id, which may differ from the id when the call was sent.
            cdrFile.writeText(cdr.toJSON(id).toString())

            logger.d(logTag, "  -> ok")

        } catch (e: Exception) {

            logger.d(logTag, "  -> X:" + e.message)
        }
    }

    // process config part
    private fun processConfig(part: JSONObject, enc: Map<String, String>): Int {

        // For each JSON key, the value is copied into the mapped preference key when it is
        // non-empty and differs from the stored one. Returns how many keys changed.
        var changes = 0
        val editor = prefs.edit()

        for (e in enc) {

            val jParam = e.key
            val pParam = e.value

            // take sdukt & prefs value
            // check non empty value
            // check values differ

            val vSdukt = part.optString(jParam, "")
            val vPrefs = prefs.getString(pParam, "") ?: ""

            // An empty server value is ignored, so the server cannot clear a preference this way.
            // optString also turns numbers into text, for example {"period":30} becomes "30".
            if (vSdukt.isNotEmpty() && vSdukt != vPrefs) {

                // preserve old

                if (vPrefs.isNotEmpty())
                    // For example, changing sdukt_period from "60" to "30" stores old_sdukt_period
                    // = "60".
                    editor.putString("old_${pParam}", vPrefs)

                // apply new

                editor.putString(pParam, vSdukt)

                logger.d(logTag, "    $pParam: \"$vPrefs\" -> \"$vSdukt\"")

                changes++
            }
        }

        // save changes from json

        editor.apply()

        return changes

    }

    // pull config
    // update from [opt]: [sdukt,platform,sip,codec,abook,redirect
    private fun config(src: String, opt: String): Boolean {

        // opt goes to the server as is, for example "ALL" from a full touch or "redirect,abook"
        // from a touch reply.
        logger.d(logTag, "config [$src]: $opt ...")

        // check sduktId

        if (id == 0L) {

            logger.d(logTag, "  -> no sduktId")

            return false
        }

        // run corountine to update from sdukt

        GlobalScope.launch {

            try {

                // request config
                // write config
                // update prefs
                // update sdukt

                val (resp, json) = daemon.getConfig(id, opt)

                logger.d(logTag, "  -> ${resp.status}")

                // With no JSON body, nothing is applied or confirmed.
                if (json == null)
                    return@launch

                logger.d(logTag, "  process config...")

                // updated names every section present in the reply. changes names only the
                // sections whose stored values changed.
                var changes = ""                                // space separated
                var updated = ""                                // space seperated

                // part: sdukt

                val sdukt = json.optJSONObject("sdukt")
                if (sdukt != null) {

                    logger.d(logTag, "  -> process sdukt...")

                    val cnt = processConfig(sdukt, mapOf(
                        "uri" to "sdukt_uri",
                        "period" to "sdukt_period"
                    ))

                    logger.d(logTag, "  == ${cnt}")

                    // "sdukt" is always appended first, so it never needs a separator.
                    updated += "sdukt"
                    if (cnt > 0)
                        changes += "${if (changes.isEmpty()) "" else " "}sdukt"
                }

                // part: platform

                val platform = json.optJSONObject("platform")
                if (platform != null) {

                    logger.d(logTag, "  -> process platform...")

                    val cnt = processConfig(platform, mapOf(
                        "uri" to "tar_platform_uri",
                        "type" to "tar_platform"
                    ))

                    logger.d(logTag, "  == ${cnt}")

                    updated += "${if (updated.isEmpty()) "" else " "}platform"
                    if (cnt > 0)
                        changes += "${if (changes.isEmpty()) "" else " "}platform"
                }

                // part: sip

                val sip = json.optJSONObject("sip")
                if (sip != null) {

                    logger.d(logTag, "  -> process sip...")

                    val cnt = processConfig(sip, mapOf(
                        "user" to "sip_user",
                        "pass" to "sip_pass",
                        "host" to "sip_host",
                        "port" to "sip_port",
                        "stun" to "sip_stun"
                    ))

                    logger.d(logTag, "  == ${cnt}")

                    updated += "${if (updated.isEmpty()) "" else " "}sip"
                    if (cnt > 0)
                        changes += "${if (changes.isEmpty()) "" else " "}sip"
                }

                // part: codec

                val codec = json.optJSONObject("codec")
                if (codec != null) {

                    logger.d(logTag, "  -> process codec...")

                    val cnt = processConfig(codec, mapOf(
                        "audio_codec_mask" to "audio_codec_mask",
                        "video_codec_mask" to "video_codec_mask"
                    ))

                    logger.d(logTag, "  == ${cnt}")

                    updated += "${if (updated.isEmpty()) "" else " "}codec"
                    if (cnt > 0)
                        changes += "${if (changes.isEmpty()) "" else " "}codec"
                }

                // part: video

                val video = json.optJSONObject("video")
                if (video != null) {

                    logger.d(logTag, "  -> process video...")

                    val cnt = processConfig(video, mapOf(
                        "video_quality_id" to "video_quality_id",
                        "video_qos_dscp" to "video_qos_dscp"
                    ))

                    logger.d(logTag, "  == ${cnt}")

                    updated += "${if (updated.isEmpty()) "" else " "}video"
                    if (cnt > 0)
                        changes += "${if (changes.isEmpty()) "" else " "}video"
                }

                // part: abook

                val jsonABook = json.optJSONArray("abook")
                if (jsonABook != null) {

                    logger.d(logTag, "  -> process abook...")
                    val abook = Abook(jsonABook)
                    // The whole stored set is replaced, so abook, and redirect below, always count
                    // as changed when present, even if identical.
                    prefs.edit().putStringSet("abook", abook.toStringSet()).apply()
                    val cnt = abook.items.size
                    logger.d(logTag, "  == $cnt")
                    updated += "${if (updated.isEmpty()) "" else " "}abook"
                    changes += "${if (changes.isEmpty()) "" else " "}abook"
                }

                // part: redirect

                val jsonRedirect = json.optJSONArray("redirect")
                if (jsonRedirect != null) {

                    logger.d(logTag, "  -> process redirect...")
                    val redirect = Redirect(jsonRedirect)
                    prefs.edit().putStringSet("redirect", redirect.toStringSet()).apply()
                    val cnt = redirect.rules.size
                    logger.d(logTag, "  == $cnt")
                    updated += "${if (updated.isEmpty()) "" else " "}redirect"
                    changes += "${if (changes.isEmpty()) "" else " "}redirect"
                }

                // confirm

                if (updated.isNotEmpty()) {

                    // Sections are confirmed to the server as received, even when none of their
                    // values changed.
                    val parts = updated.split(" ")

                    logger.d(logTag, "confirm config: $updated ...")
                    val (resp) = daemon.postConfig(id, parts)
                    logger.d(logTag, "  -> ${resp.status}")
                }

                // apply changes
                // send update to activity

                if (changes.isNotEmpty()) {

                    // For example, changes "sip codec" splits into ["sip", "codec"] and is
                    // broadcast as ":config sip codec".
                    val parts = changes.split(" ")

                    logger.d(logTag, "update config: $changes ...")

                    // update sdukt params

                    if (parts.contains("sdukt") || parts.contains("sip"))
                        // New sdukt or sip values reload id, period and numA. Here that reload
                        // runs on the coroutine thread rather than the handler thread.
                        updatePrefs()

                    // update activity

                    broadcast(":config $changes")
                }

            } catch (e: Exception) {

                logger.d(logTag, "  -> X:" + e.message)
            }
        }

        // true only means the request was launched, not that it succeeded.
        return true
    }

    // download rom
    private fun pull(src: String, type: String, args: Map<String, String>?): Boolean {

        logger.d(logTag, "pull [$src] $type...")

        // check sduktId

        if (id == 0L) {

            logger.d(logTag, "  -> no sduktId")

            return false
        }

        // check type

        if (type != "rom") {

            logger.d(logTag, "  -> unsupported type [$type]")

            return false
        }

        // check args

        if (args == null) {

            logger.d(logTag, "  -> no args")

            return false
        }

        // Only type "rom" with a non-empty "ver" argument reaches the download request.
        val ver = args["ver"]

        // check rom version

        if (ver == null || ver.isEmpty()) {

            logger.d(logTag, "  -> no version")

            return false

        } else logger.d(logTag, "  -> ver=$ver")

        // run corountine to download rom from sdukt

        GlobalScope.launch {

            try {

                // request

                val (resp, romName, romSize) = daemon.pullRom(id, ver)

                logger.d(logTag, "  -> ${resp.status}")

                // Only status 200 or 201 leads to a broadcast. Any other status ends quietly after
                // the log.
                if (resp.statusCode !in 200..201)
                    return@launch

                // send update:rom file to activity

                logger.d(logTag, "  -> $romName [$romSize]")

                // Sent as ":update <size> <host><name>", with host and name joined directly and no
                // separator added.
                broadcast(":update $romSize ${daemon.host}$romName")

            } catch (e: Exception) {

                logger.d(logTag, "  X:" + e.message)
            }
        }

        // true only means the download request was launched.
        return true
    }
}

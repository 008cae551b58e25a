/*
 * Shows the about screen with the app version and the sdukt_id setting, and lets the user send the
 * first crash file or a zipped log. onCreate must run before any click, because it loads the
 * logger, the web client, the id, the crash file list and the main-thread handler that the button
 * code relies on. onClick chooses the route by id. With a positive id, pushLog uploads on a
 * background coroutine. Otherwise, sendLog passes the file to the recipients listed in resources.
 * Upload results return to the UI thread as handler messages.
 */
package ru.ixsarix.xiphone

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager

import java.io.File
import java.util.Date

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import ru.ixsarix.utils.Logger
import ru.ixsarix.utils.sendLog

/*
 * Диалог About...
 */

class AboutActivity : AppCompatActivity() {

    private val logTag = "xiPhone.About"

    /**
     * Logger and web client are app-wide instances fetched in onCreate, and any use before that
     * throws.
     */
    private lateinit var logger: Logger
    private lateinit var webdaemon: WebDaemonClient
    private lateinit var crashButton: Button
    private lateinit var handler: Handler
    /**
     * Server id of this install, and only a value above zero enables upload.
     */
    private var sduktId: Long = 0L
    /**
     * Files in the crash folder under dataDir, or null when the folder is missing or cannot be
     * listed.
     */
    private var crashFiles: Array<File>? = null

    private var version: String = ""

    /*----------------------------------------------------------------------------------------------
    * Создание, уничтожение
    *---------------------------------------------------------------------------------------------*/

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.about_activity)

        val toolbar = findViewById<Toolbar>(R.id.about_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        logger = XiPhoneApp.getLogger()
        webdaemon = XiPhoneApp.getWebDaemonClient()

        version = "1.0.17"
        findViewById<TextView>(R.id.about_version)?.text =
            getString(R.string.about_version, version)

        val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // The id is stored as a string, so "42" gives 42, while "abc" or a missing key gives 0.
        sduktId =
            prefs.getString("sdukt_id", "0")?.toLongOrNull() ?: 0L
        findViewById<TextView>(R.id.about_sdukt_id)?.text =
            getString(R.string.about_sdukt_id, sduktId.toString())

        crashFiles = File(dataDir, "crash").listFiles()

        crashButton = findViewById(R.id.crash_button)
        // The button is shown only for a non-null, non-empty list, because a null list compares as
        // null rather than false and so hides it.
        crashButton.visibility =
            if (crashFiles?.isEmpty() == false)
                View.VISIBLE
            else
                View.GONE

        // pushLog posts here so logging and Toasts run on the main thread: what 1 logs the text,
        // and what 2 shows it as a Toast, using ??? when the text is null.
        handler = Handler(Looper.getMainLooper()) { msg ->
            val text = msg.obj as String?
            when (msg.what) {
                1    -> { logger.d(logTag, "  -> $text") }
                2    -> { Toast.makeText(this, text ?: "???", Toast.LENGTH_LONG).show() }
            }
            // Every message counts as handled.
            true
        }
    }

    /*----------------------------------------------------------------------------------------------
    * Выход (кнопка home)
    *---------------------------------------------------------------------------------------------*/

    override fun onOptionsItemSelected(item: MenuItem): Boolean = true.also {
        // Every menu item is reported as handled, and only the home arrow closes the screen.
        if (item.itemId == android.R.id.home) finish()
    }

    /*----------------------------------------------------------------------------------------------
    * Кнопки
    *---------------------------------------------------------------------------------------------*/

    fun onClick(v: View) {
        // Other view ids do nothing.
        when (v.id) {
            R.id.about_icon -> {
                val uri = getString(R.string.app_web_uri)
                val pageIntent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                startActivity(pageIntent)
            }
            R.id.crash_button -> {
                // The code below takes the first element, so an empty or missing list stops here.
                if (crashFiles.isNullOrEmpty())
                    return
                if (sduktId > 0)
                    // Only the first file of the list is sent, whether by upload or by mail.
                    pushLog("xiPhone crash log", crashFiles!![0])
                else {
                    val recipients = resources.getStringArray(R.array.crash_recipients)
                    sendLog(
                        this, crashFiles!![0], recipients
                    )
                }
            }
            R.id.log_button -> {
                // The zipped log follows the same id rule as crash files.
                val log = logger.zip()
                if (sduktId > 0)
                    pushLog("xiPhone log", log)
                else {
                    val recipients = resources.getStringArray(R.array.crash_recipients)
                    sendLog(this,
                        log,
                        recipients,
                        "xiPhone log",
                        "xiPhone log at ${DateFormat.format("dd.MM.yyyy HH:mm:ss", Date())}")
                }
            }
        }
    }

    /*----------------------------------------------------------------------------------------------
    * Отправить лог на сервер
    *---------------------------------------------------------------------------------------------*/

    private fun pushLog(subj: String, log: File) {
        // Runs off the main thread because it reads the file and posts it over the network, and it
        // is not tied to this activity's lifetime.
        GlobalScope.launch {
            try {
                logger.d(logTag, "send log ...")
                logger.d(logTag, "  $log")
                // postFile returns the response and a flag, and the file is deleted only when the
                // flag is true.
                val (response, delete) = webdaemon.postFile(
                    sduktId, log.name, subj,
                    log.readBytes())
                logger.d(logTag, "  -> ${response.status}")
                handler.sendMessage(handler.obtainMessage(2, response.status))
                if (delete)
                    log.delete()
            } catch (e: Exception) {
                logger.d(logTag, "  X:${e.message}")
                handler.sendMessage(handler.obtainMessage(2, e.message))
            }
        }
    }
}

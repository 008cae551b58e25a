/*
 * Robolectric tests that drive the whole app through AppHost. They cover crash capture, the
 * redirect-rule round trip, a hidden dial code that reaches the stub platform server, and the SIP
 * service's codec setup and reconnect after an IP change. Each test creates its own host, and
 * tearDown stops its services and activities.
 */
package ru.ixsarix.xiphone

import android.content.Intent
import android.view.View
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import ru.ixsarix.sipservice.SipCommand
import ru.ixsarix.sipservice.SipService
import ru.ixsarix.stubs.WebDaemonServer

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Every test must assign host before tearDown runs, or tearDown throws.
     */
    private lateinit var host: AppHost

    @After
    fun tearDown() = host.stop()

    @Test
    fun crashIsLoggedAndSavedAtTheNextStartForAbout() {
        host = AppHost()
        // The installed default handler is called directly, the way an uncaught crash would reach
        // it.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        assertTrue(XiPhoneApp.getLogger().crashFile.readText().contains("IllegalStateException [boom]"))
        val main = host.main
        // By the time the main screen has started, the crash file has moved into the "crash"
        // directory as exactly one file.
        val saved = File(main.dataDir, "crash").listFiles()!!
        assertEquals(1, saved.size)
        assertTrue(!XiPhoneApp.getLogger().crashFile.exists())
        val about = host.launch(Intent(host.app, AboutActivity::class.java))
        assertEquals(View.VISIBLE, about.findViewById<View>(R.id.crash_button).visibility)
    }

    @Test
    fun redirectRulesSurviveTheSettingsRoundTrip() {
        host = AppHost()
        val rules = setOf("2^112-L3^8800", "2^9-L10+-T1-P2^7-R11-Z12")
        val stored = Redirect(org.json.JSONArray(rules.toList())).toStringSet()
        assertEquals(rules, stored)
        assertEquals("791234567890", Redirect(stored).process("9123456789", 1))
        assertEquals("", Redirect(stored).process("1120"))
        // an interval and alternatives in the template, L with its minus, H without a value, R shorter than the number
        val more = Redirect(setOf("2^330-339,40^7", "2^5-L4--H^9", "2^6^8-R3"))
        assertEquals(listOf("733512", "74012", "9", "61234"), listOf("33512", "4012", "512", "61234").map { more.process(it) })
        assertTrue(more.toStringSet().contains("2^5-L4--H0^9"))
    }

    @Test
    fun hiddenCodeTouchesThePlatformWithAToast() {
        WebDaemonServer(File("stubs/webdaemon"), 0, emptyMap()).use { server ->
            // an emptied period field leaves the default
            host = AppHost(mapOf("sdukt_id" to "12345", "sdukt_uri" to server.url(), "sdukt_period" to ""))
            val main = host.main
            host.run(2000)
            // Touches from startup are dropped, so only the one the code causes is checked.
            server.touches.clear()
            main.dial("*753264")
            // Backspace after the digits ends the code, as the code helper in DeviceTest also
            // does.
            main.press(R.id.keyBackspace)
            assertTrue(host.runUntil { ShadowToast.getTextOfLatestToast() == "200 OK" })
            // The key is the sdukt_id given in the settings above.
            assertEquals(256, server.touches[12345L]!!.getInt("sd"))
            host.stop()
            // After stop, the thread named "sdukt" must be gone within 2 s.
            assertTrue(host.runUntil(2000) { Thread.getAllStackTraces().keys.none { it.name == "sdukt" } })
        }
    }

    @Test
    fun sipServiceListsAndSetsUpCodecsAndReconnectsOnAnIpChange() {
        host = AppHost()
        val messages = host.sipMessages()
        SipCommand.start(host.app, null)
        SipCommand.setupCodecs(host.app, "PCMA,G722")
        SipCommand.getCodecs(host.app)
        assertTrue(host.runUntil { messages.any { it.startsWith(":codec") } })
        // PCMA is first in the mask (255), G722 second (254), and PCMU is not listed (0).
        assertEquals(":codec PCMA/8000/1:255 G722/16000/1:254 PCMU/8000/1:0", messages.first { it.startsWith(":codec") })
        // changeIp reports two different addresses: the first only sets the service's baseline,
        // and the second triggers the reconnect.
        host.changeIp()
        assertTrue(host.runUntil { messages.contains(":reconnect success") })
        assertTrue(host.service(SipService::class.java) != null)
    }
}

/*
 * Runs the app against a WebDaemonServer serving stubs/webdaemon, with settings that select the
 * sdukt platform, device id 12345 and the server's URL. The server is a field, so each test gets a
 * new one. Each test builds its host through start and then checks the dial screen texts, stored
 * preferences, launched intents, or what the server recorded in its data, touches, calls and
 * files. Checks wait through host.runUntil so that server replies can arrive first. tearDown stops
 * the host and then closes whichever server the field holds at that moment, so every test must
 * call start before it ends.
 */
package ru.ixsarix.xiphone

import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import ru.ixsarix.stubs.WebDaemonServer

@RunWith(RobolectricTestRunner::class)
class SduktTest {
    private val dir = File(System.getProperty("user.dir"), "stubs/webdaemon")
    /**
     * A var so that the cached-CDR test can replace it with a new server on the same port;
     * tearDown closes the current one.
     */
    private var server = WebDaemonServer(dir, 0, mapOf("SIP_PORT" to "5060"))
    private lateinit var host: AppHost

    @After
    fun tearDown() {
        host.stop()
        server.close()
    }

    /**
     * Extra settings are added after the base map, so on a duplicate key the extra value wins.
     */
    private fun start(extra: Map<String, String> = emptyMap()): MainActivity {
        host = AppHost(mapOf("tar_platform" to "sdukt", "sdukt_id" to "12345", "sdukt_uri" to server.url()) + extra)
        return host.main
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun tariffOfNumbersAndRedirectRules() {
        // The two redirect rules are stored before start as the string set that Redirect builds
        // from a JSON array.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putStringSet("redirect",
            Redirect(org.json.JSONArray(listOf("2^112-L3^8800", "2^33-L5-H2^8800"))).toStringSet()).commit()
        val main = start()
        main.dial("200")
        // The test expects 200 to be free with the platform shown as available, 89161234567 priced
        // per 5 seconds, 88121234567 with a full tariff line, and 112 and 33456 shown as 8800112
        // and 8800456.
        assertTrue(host.runUntil { main.text(R.id.dialTariff) == main.getString(R.string.dial_tariff_free) })
        assertTrue(main.text(R.id.dialPlatformStatus).endsWith(main.getString(R.string.platform_status_available)))
        // Clean empties the input between numbers, so each check sees only the newly dialled
        // number.
        main.press(R.id.keyClean)
        main.dial("89161234567")
        assertTrue(host.runUntil { main.text(R.id.dialTariff).contains("1.00 ₽ / 5 сек") })
        main.press(R.id.keyClean)
        main.dial("88121234567")
        assertTrue(host.runUntil { main.text(R.id.dialTariff) == "Тариф: 1.20 ₽ / 1.50 мин" })
        main.press(R.id.keyClean)
        main.dial("112")
        assertTrue(host.runUntil { main.text(R.id.dialNumber).contains("8800112") })
        main.press(R.id.keyClean)
        main.dial("33456")
        assertTrue(host.runUntil { main.text(R.id.dialNumber).contains("8800456") })
    }

    @Test
    fun pinShowsBalanceAndTagsReadAndSave() {
        val app = RuntimeEnvironment.getApplication()
        // NFC is reported as present and enabled before start, which builds the main screen.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val nfc = shadowOf(NfcAdapter.getDefaultAdapter(app)).apply { setEnabled(true) }
        val main = start()
        main.dial("89161234567")
        // After a paid number, the input is expected to empty and a user hint to appear before any
        // tag is read.
        assertTrue(host.runUntil { main.text(R.id.dialUserHint).isNotEmpty() && main.text(R.id.inputText).isEmpty() })
        // A tag with these mock id bytes is expected to show a balance of 15.50 in pinInfo.
        nfc.dispatchTagDiscovered(Tag.createMockTag(byteArrayOf(4, 0xA1.toByte(), 0xB2.toByte(), 0xC3.toByte(), 0xD4.toByte(), 0xE5.toByte()), intArrayOf(), arrayOf(), 0))
        assertTrue(host.runUntil { main.text(R.id.pinInfo).contains("15.50") })
        // A pin the server does not know gives dial_pin_unknow; the long press on backspace clears
        // it before a known pin with balance 3.00 is dialled.
        main.dial("999999999999")
        assertTrue(host.runUntil { main.text(R.id.pinInfo) == main.getString(R.string.dial_pin_unknow) })
        main.findViewById<View>(R.id.keyBackspace).performLongClick()
        main.dial("444455556666")
        assertTrue(host.runUntil { main.text(R.id.pinInfo).contains("3.00") })
        // After star, the next tag is expected to be saved: the hint changes to the tag-ok text
        // and the server's second pin entry lists 01020304 as its only tag.
        main.press(R.id.keyStar)
        nfc.dispatchTagDiscovered(Tag.createMockTag(byteArrayOf(1, 2, 3, 4), intArrayOf(), arrayOf(), 0))
        assertTrue(host.runUntil { main.text(R.id.dialUserHint) == main.getString(R.string.dial_user_hint_nfc_tag_ok) })
        assertEquals("[\"01020304\"]", server.data().getJSONArray("pins").getJSONObject(1).getJSONArray("tags").toString())
    }

    @Test
    fun paidCallGetsQuotaWhileTheBalanceLasts() {
        // use closes the SIP processes even when an assertion inside fails.
        SipStubs().use { sip ->
            sip.callee("89161234567")
            // The callee registers before start, and the account points the app at kamailio's
            // port.
            val main = start(mapOf("sip_user" to "100", "sip_pass" to "secret100", "sip_host" to "127.0.0.1", "sip_port" to "${sip.port}"))
            assertTrue(host.runUntil(15000) { main.online })
            main.dial("89161234567")
            assertTrue(host.runUntil { main.text(R.id.inputText).isEmpty() && main.text(R.id.dialTariff).isNotEmpty() })
            main.dial("444455556666")
            assertTrue(host.runUntil { main.text(R.id.pinInfo).contains("3.00") })
            main.press(R.id.keyCall)
            // With pin 444455556666 entered, the call screen is expected to get quota 5. The call
            // must then end within 25000 with call_no_quota as the reason and a final balance of
            // 0, and the server must record one call whose card bal is 0.
            assertTrue(host.runUntil { host.top<CallActivity>()?.quota == 5 })
            val call = host.top<CallActivity>()!!
            assertTrue(host.runUntil(25000) { call.isFinishing })
            assertEquals(call.getString(R.string.call_no_quota), call.cdr.reason)
            assertEquals(0, call.cdr.finalBalance)
            assertTrue(host.runUntil { server.calls.size == 1 })
            assertEquals(0, server.calls[0].getJSONObject("Card").getInt("bal"))
        }
    }

    @Test
    fun touchPullsPendingConfigIntoTheSettings() {
        // Pending updates for device 12345 go into the server data before start, so they are
        // waiting when the app first reaches the server.
        server.data().getJSONObject("devices").getJSONObject("12345").put("updates", org.json.JSONArray(listOf("abook", "codec")))
        val main = start()
        val prefs = PreferenceManager.getDefaultSharedPreferences(main)
        assertTrue(host.runUntil { prefs.getString("audio_codec_mask", "") == "PCMA,PCMU" })
        // The updates list is expected to be emptied once applied, and the touch recorded under
        // 12345 must carry version 1.0.17.
        assertTrue(host.runUntil { server.data().getJSONObject("devices").getJSONObject("12345").getJSONArray("updates").length() == 0 })
        assertEquals(setOf("Support=200", "Office=8495123456"), prefs.getStringSet("abook", null))
        main.findViewById<androidx.viewpager.widget.ViewPager>(R.id.mainPager).currentItem = 1
        host.run(200)
        // Page 1 is the address book, and its list must show both pulled entries.
        val abook = main.supportFragmentManager.fragments.filterIsInstance<AbookFragment>()[0].requireView()
        assertEquals(2, abook.findViewById<android.widget.ListView>(R.id.cdrList).adapter.count)
        assertTrue(server.touches[12345L]!!.getString("ver") == "1.0.17")
    }

    @Test
    fun romUpdateIsHandedToTheLauncher() {
        // A rom entry is expected to become an intent with action update whose url is the server
        // URL plus /rom/xiphone-1.0.18.apk.
        server.data().getJSONObject("devices").getJSONObject("12345").put("updates", org.json.JSONArray(listOf("rom 1.0.18")))
        start()
        assertTrue(host.runUntil { host.launched.any { it.action == "update" } })
        val intent = host.launched.first { it.action == "update" }
        assertEquals("${server.url()}/rom/xiphone-1.0.18.apk", intent.getStringExtra("url"))
    }

    @Test
    fun cdrIsCachedWhileTheServerIsDownAndSentAtTheNextTouch() {
        val main = start()
        host.run(1500)
        // Takes the port as the text after the last colon of the URL, so that a new server can be
        // opened on it after the close.
        val port = server.url().substringAfterLast(':').toInt()
        server.close()
        // A CDR with connectDuration 7 is sent while the server is down, and it is expected to be
        // kept as exactly one file in dataDir/cdr.
        SduktCommand.sendCdr(main, CdrItem(System.currentTimeMillis(), "100", "200", false).apply { connectTime = time; connectDuration = 7 })
        val cache = File(main.dataDir, "cdr")
        assertTrue(host.runUntil(15000) { cache.list()?.size == 1 })
        // The new server starts on the old port with an empty environment map; the touch is
        // expected to send the cached CDR with dur 7 and then empty the cache.
        server = WebDaemonServer(dir, port, emptyMap())
        SduktCommand.touch(main)
        assertTrue(host.runUntil { server.calls.size == 1 })
        assertEquals(7, server.calls[0].getInt("dur"))
        assertTrue(host.runUntil { cache.list()?.isEmpty() == true })
    }

    @Test
    fun aboutSendsTheLogToTheServer() {
        start()
        val about = host.launch(Intent(host.app, AboutActivity::class.java))
        // With the platform set, the log button is expected to upload xiphone.zip to the server.
        about.findViewById<View>(R.id.log_button).performClick()
        assertTrue(host.runUntil { server.files.containsKey("xiphone.zip") })
    }

    @Test
    fun sduktTestScreenShowsTheAnswers() {
        start()
        val test = host.launch(Intent(host.app, TestActivity::class.java))
        shadowOf(test).clickMenuItem(R.id.test_menu_sdukt)
        host.run(200)
        // info, touch and config each put the reply into test_sdukt_answer; the checks look for
        // WebDaemon with status 200 OK, then a JSON array, then a redirect key.
        test.findViewById<View>(R.id.test_sdukt_info).performClick()
        val answer = test.findViewById<TextView>(R.id.test_sdukt_answer)
        assertTrue(host.runUntil { answer.text.contains("WebDaemon") })
        assertEquals("200 OK", test.findViewById<TextView>(R.id.test_sdukt_status).text.toString())
        test.findViewById<View>(R.id.test_sdukt_touch).performClick()
        assertTrue(host.runUntil { answer.text.startsWith("[") })
        test.findViewById<View>(R.id.test_sdukt_config).performClick()
        assertTrue(host.runUntil { answer.text.contains("\"redirect\"") })
    }
}

/*
 * Exercises registration, calls and the call screen against the kamailio and sipp processes of
 * SipStubs. Because SipStubs is a field, each test gets its own server and port. start writes
 * account 100 with password secret100 by default, and tearDown stops the host before the stubs.
 * Checks read the app's views and activities and the SIP traces that the sipp scenarios write to
 * their message files.
 */
package ru.ixsarix.xiphone

import android.media.RingtoneManager
import android.view.View
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.ixsarix.sipservice.SipCommand

@RunWith(RobolectricTestRunner::class)
class SipTest {
    private val stubs = SipStubs()
    private lateinit var host: AppHost

    @After
    fun tearDown() {
        host.stop()
        stubs.close()
    }

    /**
     * pass can be overridden to make login fail; platform goes into tar_platform and is empty by
     * default.
     */
    private fun start(pass: String = "secret100", platform: String = ""): MainActivity {
        host = AppHost(mapOf("sip_user" to "100", "sip_pass" to pass, "sip_host" to "127.0.0.1",
            "sip_port" to "${stubs.port}", "tar_platform" to platform))
        return host.main
    }

    /**
     * Starts the app and waits up to 15000 for the account to come online, failing the test if it
     * never does.
     */
    private fun registered(): MainActivity = start().also { main -> assertTrue(host.runUntil(15000) { main.online }) }

    /**
     * Returns false while the trace file has not been written yet.
     */
    private fun File.has(text: String) = exists() && readText().contains(text)

    private fun call(main: MainActivity, key: Int = R.id.keyCall): CallActivity {
        // Clears the input, dials 200 and presses the given call key, then waits for a
        // CallActivity in call state, keeping the last one seen in call.
        main.findViewById<View>(R.id.keyBackspace).performLongClick()
        main.press(R.id.key2, R.id.key0, R.id.key0, key)
        lateinit var call: CallActivity
        assertTrue(host.runUntil { host.top<CallActivity>()?.also { call = it }?.isCall == true })
        return call
    }

    @Test
    fun registersAndShowsTheAccount() {
        val main = registered()
        assertEquals("100@127.0.0.1", main.findViewById<Toolbar>(R.id.mainToolbar).title)
    }

    @Test
    fun changedAccountSettingsApplyOnReturn() {
        val main = registered()
        shadowOf(main).clickMenuItem(R.id.menu_prefs)
        assertTrue(host.runUntil { host.top<PrefActivity>() != null })
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("sip_user", "200").putString("sip_pass", "secret200").putString("video_qos_dscp", "").commit()
        shadowOf(host.top<PrefActivity>()!!).clickMenuItem(android.R.id.home)
        val toolbar = main.findViewById<Toolbar>(R.id.mainToolbar)
        assertTrue(host.runUntil(15000) { toolbar.title == "200@127.0.0.1" && main.online })
    }

    @Test
    fun wrongPasswordShowsTheServerReason() {
        val main = start(pass = "wrong")
        val toolbar = main.findViewById<Toolbar>(R.id.mainToolbar)
        // The subtitle is expected to show the server's reason, Unauthorized, and the account must
        // stay offline.
        assertTrue(host.runUntil(15000) { toolbar.subtitle == "Unauthorized" })
        assertTrue(!main.online)
    }

    @Test
    fun outgoingCallsAreAnsweredHungUpAndRecorded() {
        // The callee answers two calls, one for each loop turn.
        val callee = stubs.callee(calls = 2)
        val main = registered()
        repeat(2) {
            val call = call(main)
            host.run(1500)
            // After 1500 the call must still be up, with its duration text beginning 00:0.
            assertTrue(!call.isFinishing && call.callDuration.text.startsWith("00:0"))
            call.findViewById<View>(R.id.hangupButton).performClick()
            assertTrue(host.runUntil { call.isFinishing })
        }
        // Two BYE requests split the trace into three parts, one BYE for each hung-up call.
        assertTrue(host.runUntil { callee.readText().split("BYE sip:").size == 3 })
        main.findViewById<androidx.viewpager.widget.ViewPager>(R.id.mainPager).currentItem = 2
        host.run(300)
        val list = main.supportFragmentManager.fragments.filterIsInstance<CdrsFragment>()[0].requireView()
            .findViewById<ListView>(R.id.cdrList)
        assertEquals(2, list.adapter.count)
        // Row 0 holds the newer call, so the pair is destructured as (second, first) and connect
        // times must increase from first to second.
        val (second, first) = (0..1).map { list.adapter.getItem(it) as CdrItem }
        assertTrue(first.connectTime > 0 && second.connectTime > first.connectTime)
        // Clicking a CDR row is expected to put its number, 200, into the dial input.
        list.performItemClick(null, 0, 0)
        assertTrue(host.runUntil { main.findViewById<android.widget.TextView>(R.id.inputText).text.toString() == "200" })
    }

    @Test
    fun videoCallOffersVideoAndSizesTheIncomingVideo() {
        val callee = stubs.callee()
        val call = call(registered(), R.id.keyVideoCall)
        // The INVITE the callee receives must carry an m=video line, and the incoming texture is
        // then shown.
        assertTrue(host.runUntil { callee.has("m=video") })
        val incoming = call.findViewById<View>(R.id.incomingTexture)
        assertEquals(View.VISIBLE, incoming.visibility)
        // ":video" sizes it to the video's aspect (portrait: full width, height from the ratio)
        assertTrue(host.runUntil { incoming.layoutParams.height != android.view.ViewGroup.LayoutParams.MATCH_PARENT })
    }

    @Test
    fun dtmfGoesAsInfoAndHoldReInvites() {
        val callee = stubs.callee()
        // Uses tar_platform cocos, so it waits for registration itself instead of calling
        // registered.
        val main = start(platform = "cocos")
        assertTrue(host.runUntil(15000) { main.online })
        val call = call(main)
        // The regex collects the character after each Signal= in the trace, so the joined result
        // must be 9*0.
        for (key in listOf(R.id.dial9, R.id.dialStar, R.id.dial0)) call.findViewById<View>(key).performClick()
        // one INFO at a time, in the order of the keys
        assertTrue(host.runUntil { Regex("Signal=(.)").findAll(callee.readText()).joinToString("") { it.groupValues[1] } == "9*0" })
        // Hold is expected to send a re-INVITE carrying a=sendonly.
        SipCommand.holdCall(call, call.callId)
        assertTrue(host.runUntil { callee.has("a=sendonly") })
    }

    @Test
    fun incomingCallIsAnsweredAudioOnlyAndASecondOneGetsBusy() {
        val main = registered()
        // The first caller talks for 4000 after the answer, then hangs up on its own.
        val (first, answer) = stubs.caller(talkMs = 4000)
        lateinit var call: CallActivity
        assertTrue(host.runUntil { host.top<CallActivity>()?.also { call = it } != null })
        assertEquals(View.VISIBLE, call.findViewById<View>(R.id.answerButton).visibility)
        call.findViewById<View>(R.id.answerVideoButton).performClick()
        assertTrue(host.runUntil { call.isCall })
        // the offer has no video, so neither has the answer
        assertTrue(answer.has("SIP/2.0 200 OK") && !answer.has("m=video"))
        // A second call while the first is up must be refused with 486; the first then ends with
        // its caller's BYE, and that sipp must exit with 0.
        val (second, busy) = stubs.caller()
        assertTrue(host.runUntil { busy.has("SIP/2.0 486") })
        assertTrue(host.runUntil { call.isFinishing })
        assertTrue(first.waitFor(5, TimeUnit.SECONDS) && first.exitValue() == 0)
        // The second caller is never waited on, so it is destroyed here.
        second.destroy()
    }

    @Test
    fun liftingTheHandsetAnswersAnIncomingCall() {
        registered()
        // on a device with no default ringtone
        RingtoneManager.setActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE, null)
        val (caller, _) = stubs.caller(talkMs = 1000)
        lateinit var call: CallActivity
        assertTrue(host.runUntil { host.top<CallActivity>()?.also { call = it } != null })
        // Key code 138 is sent to the activity as a down event and then an up event; the call must
        // then connect, and end when the caller hangs up after 1000.
        call.onKeyDown(138, android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, 138))
        call.onKeyUp(138, android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, 138))
        assertTrue(host.runUntil { call.isCall })
        assertTrue(host.runUntil { call.isFinishing })
        assertTrue(caller.waitFor(5, TimeUnit.SECONDS) && caller.exitValue() == 0)
    }

    @Test
    fun stopUnregistersEvenAfterAnIpChange() {
        val main = registered()
        // The host's SIP messages are taken before the IP change so that the reconnect report can
        // be waited for.
        val messages = host.sipMessages()
        host.changeIp()
        assertTrue(host.runUntil { messages.contains(":reconnect success") })
        // After stop, a call to user 100 through the server is expected to get 404 Not Found,
        // which shows the registration was removed.
        SipCommand.stop(main)
        host.run(2000)
        val (caller, received) = stubs.caller()
        assertTrue(host.runUntil { received.has("404 Not Found") })
        caller.destroy()
    }
}

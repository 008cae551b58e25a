/*
 * Drives the app's screens under Robolectric through an AppHost that is built for each test and
 * stopped after it. Each test reaches a screen the way a user would: by pager position, menu item,
 * key press or launch intent. It lets the host run, then checks views, fragments, saved
 * preferences, files written under dataDir, or the intents recorded in host.launched. Tests that
 * need stored settings commit them to the default SharedPreferences before they first read
 * host.main.
 */
package ru.ixsarix.xiphone

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import androidx.preference.PreferenceScreen
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * JUnit builds a fresh instance of the class for each test method, so every test gets its own
     * host, and tearDown stops it so no activity outlives the test.
     */
    private val host = AppHost()

    @After
    fun tearDown() = host.stop()

    /**
     * Reads the dial input as a plain String so it can be compared with literal expectations.
     */
    private fun MainActivity.input() = findViewById<TextView>(R.id.inputText).text.toString()

    @Test
    fun mainActivityOpensWithItsThreeTabs() {
        val main = host.main
        assertEquals(3, main.findViewById<TabLayout>(R.id.tabLayout).tabCount)
        val pager = main.findViewById<ViewPager>(R.id.mainPager)
        // withIndex pairs each fragment class with its page, in tab order 0, 1, 2.
        for ((page, cls) in listOf(DialFragment::class.java, AbookFragment::class.java, CdrsFragment::class.java).withIndex()) {
            pager.currentItem = page
            host.run(100)
            // Passes only if a fragment of that class is both attached and resumed, so a page that
            // was created but never shown fails.
            assertTrue(main.supportFragmentManager.fragments.any { cls.isInstance(it) && it.isResumed })
        }
        // other apps can't reach the screen's receiver
        assertTrue(shadowOf(host.app).registeredReceivers.single { it.intentFilter.hasAction("SipMessage") }.flags and Context.RECEIVER_NOT_EXPORTED != 0)
    }

    @Test
    fun keypadEditsTheInput() {
        val main = host.main
        main.press(R.id.key1, R.id.key9, R.id.key2)
        assertEquals("192", main.input())
        main.press(R.id.keyStar, R.id.key1, R.id.keyStar, R.id.keyStar)
        // The four presses turn 192 into 192.1:, so a star is never entered as a literal *
        // character, and the backspace after them removes only the last character.
        assertEquals("192.1:", main.input())
        main.press(R.id.keyBackspace)
        assertEquals("192.1", main.input())
        // The call key is enabled while the input is non-empty; after the long press and the clean
        // key have emptied the input, it is expected to be disabled.
        assertTrue(main.findViewById<View>(R.id.keyCall).isEnabled)
        main.findViewById<View>(R.id.keyBackspace).performLongClick()
        assertEquals("", main.input())
        main.press(R.id.key5, R.id.key5, R.id.keyClean)
        assertEquals("", main.input())
        assertTrue(!main.findViewById<View>(R.id.keyCall).isEnabled)
        // Twenty-three digits leave twenty-two in the input, so entry stops at 22 characters.
        main.dial("1".repeat(23))
        assertEquals(22, main.input().length)
    }

    @Test
    fun addressBookClickDialsAndHiddenCodeClearsIt() {
        // The address book is a string set of name=number entries, committed before the screen is
        // first built so that the list loads both.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putStringSet("abook", setOf("Support=200", "Desk=300")).commit()
        val main = host.main
        main.findViewById<ViewPager>(R.id.mainPager).currentItem = 1
        host.run(200)
        // The address book fragment's own view also uses the cdrList id for its list.
        val list = main.supportFragmentManager.fragments.filterIsInstance<AbookFragment>()[0].requireView().findViewById<ListView>(R.id.cdrList)
        assertEquals(2, list.adapter.count)
        val item = list.adapter.getItem(0) as AbookItem
        // Clicking row 0 is expected to copy that entry's addr into the dial input; runUntil polls
        // because the change is not checked synchronously.
        list.performItemClick(null, 0, 0)
        assertTrue(host.runUntil { main.input() == item.addr })
        // Clean empties the input, then star 3 2 1 4 7 8 9 and backspace is expected to empty the
        // address book, which the list reflects after the host runs.
        main.press(R.id.keyClean, R.id.keyStar, R.id.key3, R.id.key2, R.id.key1, R.id.key4, R.id.key7, R.id.key8, R.id.key9, R.id.keyBackspace)
        host.run(200)
        assertEquals(0, list.adapter.count)
    }

    @Test
    fun settingsOpenEachScreenAndSaveLoadAndDeleteASet() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(host.app)
        prefs.edit().putString("sip_user", "100").putString("sip_host", "127.0.0.1").putStringSet("abook", setOf("Support=200")).commit()
        val main = host.main
        // top returns the front PrefActivity, so the !! fails the test when the menu item did not
        // open it.
        shadowOf(main).clickMenuItem(R.id.menu_prefs)
        host.run(100)
        val activity = host.top<PrefActivity>()!!
        val root = activity.supportFragmentManager.findFragmentById(R.id.pref_layout) as PrefActivity.PrefFragment
        // Only direct children of the root screen that are PreferenceScreen are counted, and four
        // are expected.
        val screens = (0 until root.preferenceScreen.preferenceCount).map { root.preferenceScreen.getPreference(it) }.filterIsInstance<PreferenceScreen>()
        assertEquals(4, screens.size)
        for (screen in screens) {
            // Each sub-screen is expected to put a PrefFragment whose rootKey is the screen's key
            // into pref_layout, and popping the back stack goes back to the root before the next
            // one.
            root.onNavigateToScreen(screen)
            host.run(100)
            assertEquals(screen.key, (activity.supportFragmentManager.findFragmentById(R.id.pref_layout) as PrefActivity.PrefFragment).rootKey)
            activity.supportFragmentManager.popBackStack()
            host.run(100)
        }
        shadowOf(activity).clickMenuItem(R.id.pref_menu_save)
        val save = ShadowDialog.getLatestDialog() as AlertDialog
        // The save dialog proposes user@host, built from sip_user and sip_host, as the name;
        // findEdit locates its text field inside the dialog's view tree.
        assertEquals("100@127.0.0.1", findEdit(save.window!!.decorView)!!.text.toString())
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.run(100)
        // The saved set is an XML file under dataDir/saved_prefs named after that proposal, and it
        // holds both the sip_user string and a last_log_rotated long.
        val file = File(activity.dataDir, "saved_prefs/100@127.0.0.1.xml")
        assertTrue(file.readText().contains("<string name=\"sip_user\">100</string>") && file.readText().contains("<long name=\"last_log_rotated\">"))
        // sip_user is changed so the load can be seen: the load dialog's positive button must
        // bring back 100 and leave the address book set intact.
        prefs.edit().putString("sip_user", "999").commit()
        shadowOf(activity).clickMenuItem(R.id.pref_menu_load)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.run(100)
        assertEquals("100", prefs.getString("sip_user", ""))
        assertEquals(setOf("Support=200"), prefs.getStringSet("abook", null))
        // Runs the application's onCreate again on the loaded settings before the delete step.
        host.app.onCreate()
        shadowOf(activity).clickMenuItem(R.id.pref_menu_delete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.run(100)
        assertTrue(!file.exists())
        // Home is expected to close the settings screen, and the wait, with a limit of 2000, holds
        // until PrefActivity is gone and MainActivity is resumed again.
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(host.runUntil(2000) { host.top<PrefActivity>() == null && main.lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED) })
    }

    @Test
    fun aboutShowsVersionAndMailsTheLogWithoutAnId() {
        val about = host.launch(Intent(host.app, AboutActivity::class.java))
        // The version line is the about_version string formatted with 1.0.17, and the crash button
        // is expected to stay hidden.
        assertEquals(about.getString(R.string.about_version, "1.0.17"), about.findViewById<TextView>(R.id.about_version).text)
        assertEquals(View.GONE, about.findViewById<View>(R.id.crash_button).visibility)
        // The log button is expected to produce an ACTION_SEND whose stream is a content URI, and
        // the icon an ACTION_VIEW of app_web_uri; both are looked up in host.launched.
        about.findViewById<View>(R.id.log_button).performClick()
        about.findViewById<View>(R.id.about_icon).performClick()
        host.run(100)
        val send = host.launched.first { it.action == Intent.ACTION_SEND }
        assertEquals("content", (send.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM))!!.scheme)
        assertTrue(host.launched.any { it.action == Intent.ACTION_VIEW && it.data.toString() == about.getString(R.string.app_web_uri) })
    }

    @Test
    fun testActivityOpensEachTestScreen() {
        val test = host.launch(Intent(host.app, TestActivity::class.java))
        // mapOf keeps insertion order, so the menu items are clicked in this order and the camera
        // screen is reached last.
        val screens = mapOf(R.id.test_menu_sensor to TestSensorFragment::class.java, R.id.test_menu_keys to TestKeysFragment::class.java,
            R.id.test_menu_screen to TestScreenFragment::class.java, R.id.test_menu_sdukt to TestSduktFragment::class.java,
            R.id.test_menu_camera to TestCameraFragment::class.java, R.id.test_menu_audio to TestAudioFragment::class.java)
        for ((item, cls) in screens) {
            shadowOf(test).clickMenuItem(item)
            host.run(100)
            assertTrue(cls.isInstance((test as TestActivity).supportFragmentManager.findFragmentById(R.id.test_layout)))
        }
        // Camera is opened again to reach its rotation spinner, which must offer five choices.
        shadowOf(test).clickMenuItem(R.id.test_menu_camera)
        host.run(100)
        val rotation = test.findViewById<Spinner>(R.id.camera_rotation)
        assertEquals(5, rotation.adapter.count)
        // Selecting position 3 is expected to store the string 2 under camera_rotation, so the
        // stored value is not the position itself.
        rotation.setSelection(3)
        host.run(100)
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(host.app).getString("camera_rotation", ""))
    }

    @Test
    fun callAndSaverScreensOpen() {
        // CallActivity gets the remote number and a CdrItem whose numB is 200, and it must show
        // 200 as the call number.
        val call = host.launch(Intent(host.app, CallActivity::class.java).putExtra("remoteUri", "200")
            .putExtra("cdr", CdrItem(numB = "200")))
        assertEquals("200", call.findViewById<TextView>(R.id.callNumber).text)
        // measured as the clock before the first tick places it
        assertTrue(host.launch(Intent(host.app, SaverActivity::class.java)).findViewById<TextView>(R.id.saver_flow_text).width > 0)
    }

    /**
     * Searches depth-first in child order and returns the first EditText under v, or null when
     * there is none.
     */
    private fun findEdit(v: View): EditText? = if (v is EditText) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findEdit(g.getChildAt(it)) } }
}

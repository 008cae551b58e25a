/*
 * Robolectric tests of what the device does. The screen saver opens after idle time and closes on
 * the handset key, on an ordinary key, or on an incoming-call message. The tests also cover the
 * keys and sensors test screens, and the lock codes with and without device-owner rights. JUnit
 * makes one instance per test, so each test gets a new AppHost, and tearDown stops it. Keys reach
 * the app either through the accessibility service, as a device relays them, or straight through
 * an activity's key callbacks.
 */
package ru.ixsarix.xiphone

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    private val host = AppHost()

    @After
    fun tearDown() = host.stop()

    /**
     * A code is a star and digits, ended by backspace.
     */
    private fun MainActivity.code(digits: String) {
        dial("*$digits")
        press(R.id.keyBackspace)
    }

    // as the system hands a key to the accessibility service
    private fun relayKey(code: Int, action: Int) = XiAccessibilityService::class.java.getDeclaredMethod("onKeyEvent", KeyEvent::class.java)
        .apply { isAccessible = true }.invoke(Robolectric.buildService(XiAccessibilityService::class.java).create().get(), KeyEvent(action, code))

    @Test
    fun idleTimeoutOpensTheSaverAndTheHandsetClosesIt() {
        val main = host.main
        // Moving the last action 61 s into the past makes the main screen treat the user as idle.
        main.lastActionTime = System.currentTimeMillis() - 61000
        assertTrue(host.runUntil { host.top<SaverActivity>() != null })
        val saver = host.top<SaverActivity>()!!
        // Releasing key 138 broadcasts ":handset 1".
        relayKey(138, KeyEvent.ACTION_UP)
        assertTrue(host.runUntil { saver.isFinishing })
        // These 300 ms let the finished saver be destroyed and the main screen resume before the
        // next idle period.
        host.run(300)
        main.lastActionTime = System.currentTimeMillis() - 61000
        assertTrue(host.runUntil { host.top<SaverActivity>() != null })
        val second = host.top<SaverActivity>()!!
        second.onKeyDown(KeyEvent.KEYCODE_1, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1))
        second.onKeyUp(KeyEvent.KEYCODE_1, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_1))
        // A digit key closes the saver at once, with no looper run needed.
        assertTrue(second.isFinishing)
        host.run(300)
        main.lastActionTime = System.currentTimeMillis() - 61000
        assertTrue(host.runUntil { host.top<SaverActivity>() != null })
        val third = host.top<SaverActivity>()!!
        // An ":incoming" SIP message closes the saver as well.
        host.app.sendBroadcast(Intent("SipMessage").putExtra("msg", ":incoming EARLY"))
        assertTrue(host.runUntil { third.isFinishing })
    }

    @Test
    fun keysScreenShowsTheAccessibilityStateAndRelayedKeys() {
        val resolver = host.app.contentResolver
        // The service's flattened component name contains its simple class name, so
        // checkAccessibilityState sees it as enabled.
        Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(host.app, XiAccessibilityService::class.java).flattenToString())
        val test = host.launch(Intent(host.app, TestActivity::class.java))
        shadowOf(test).clickMenuItem(R.id.test_menu_keys)
        host.run(100)
        assertEquals(test.getString(R.string.test_keys_accessibility_state, test.getString(R.string.state_on)),
            test.findViewById<TextView>(R.id.accessibility_state).text.toString())
        // Pressing 138 sends ":handset 0" and releasing key 5 sends ":key 12"; pressing key 5
        // alone would send nothing.
        relayKey(138, KeyEvent.ACTION_DOWN)
        relayKey(KeyEvent.KEYCODE_5, KeyEvent.ACTION_UP)
        host.run(100)
        val log = test.findViewById<TextView>(R.id.message_log).text
        assertTrue(log.contains(":handset 0") && log.contains(":key ${KeyEvent.KEYCODE_5}"))
    }

    @Test
    fun sensorsScreenFollowsTheHandsetATagAndTheTemperature() {
        // The NFC feature must be present, or getDefaultAdapter returns no adapter.
        shadowOf(host.app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val nfc = shadowOf(NfcAdapter.getDefaultAdapter(host.app)).apply { setEnabled(true) }
        val sensors = host.app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val temperature = ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE)
        // The sensor is added before the screen opens, since onResume looks it up.
        shadowOf(sensors).addSensor(temperature)
        val test = host.launch(Intent(host.app, TestActivity::class.java))
        shadowOf(test).clickMenuItem(R.id.test_menu_sensor)
        host.run(100)
        val hangup = test.findViewById<SwitchCompat>(R.id.sensor_hangup)
        // Releasing the key checks the switch, and pressing it clears the check.
        test.onKeyUp(138, KeyEvent(KeyEvent.ACTION_UP, 138))
        assertTrue(hangup.isChecked)
        test.onKeyDown(138, KeyEvent(KeyEvent.ACTION_DOWN, 138))
        assertTrue(!hangup.isChecked)
        nfc.dispatchTagDiscovered(Tag.createMockTag(byteArrayOf(0x0A, 0x1B), intArrayOf(), arrayOf(), 0))
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(temperature)
            .setValues(floatArrayOf(23.5f)).setTimestamp(1).build())
        // This run lets the runOnUiThread update from the tag callback take effect.
        host.run(100)
        assertTrue(test.findViewById<TextView>(R.id.sensor_nfc).text.contains("0A1B"))
        assertTrue(test.findViewById<TextView>(R.id.sensor_temp).text.contains("23.5"))
    }

    @Test
    fun deviceOwnerLocksAndUnlocksByHiddenCodes() {
        val admin = ComponentName(host.app, XiDeviceAdminReceiver::class.java)
        val dpm = shadowOf(host.app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager)
        // Device owner and active admin are set before the main screen exists, so its onCreate
        // already locks, as the first toast shows.
        dpm.setDeviceOwner(admin)
        dpm.setActiveAdmin(admin)
        val main = host.main
        assertEquals("locked(onCreate)", ShadowToast.getTextOfLatestToast())
        main.code("1478963")
        // The toast names what triggered the change: here a code, there onCreate.
        assertEquals("unlocked(keyCode)", ShadowToast.getTextOfLatestToast())
        main.code("1578953")
        assertEquals("locked(keyCode)", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withoutDeviceOwnerCodesGoToTheLauncherAndQuitEnds() {
        val main = host.main
        // Without device-owner rights the two codes send actions to the launcher app instead, in
        // the order they were dialled.
        main.code("1578953")
        main.code("1478963")
        host.run(100)
        val launcher = host.launched.filter { it.component?.packageName == "ru.ixsarix.xilauncher" }
        assertEquals(listOf("lock", "unlock"), launcher.map { it.action })
        // This code finishes the main screen.
        main.code("1593574628")
        assertTrue(main.isFinishing)
    }
}

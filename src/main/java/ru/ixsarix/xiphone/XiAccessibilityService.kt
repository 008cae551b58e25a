/*
 * An accessibility service that turns hardware key presses into broadcasts, plus two static
 * helpers: one opens the system accessibility settings, and the other reports whether this service
 * is enabled.
 */
package ru.ixsarix.xiphone

import android.accessibilityservice.AccessibilityService
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent

// Служба специальных возможностей: перехватывает аппаратные клавиши и рассылает их
// сообщением "XiAccessibility Broadcast Message" (клавиша 138 - трубка).
class XiAccessibilityService : AccessibilityService() {

    override fun onKeyEvent(event: KeyEvent): Boolean {
        // Key 138 is reported on both press (0) and release (1). Any other key is reported only on
        // release, and its press returns before broadcasting.
        val msg = if (event.keyCode == 138) ":handset ${if (event.action == KeyEvent.ACTION_UP) 1 else 0}"
        else if (event.action == KeyEvent.ACTION_UP) ":key ${event.keyCode}" else return false
        sendBroadcast(Intent(BROADCAST_MESSAGE).putExtra("msg", msg))
        // The event is never consumed, so the foreground app still receives it.
        return false
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    companion object {
        const val BROADCAST_MESSAGE = "XiAccessibility Broadcast Message"

        fun launchAccessibilitySettings(context: Context) {
            context.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        /**
         * Both the global switch and the list of enabled services must agree. The list is searched
         * for the simple class name, and a missing list counts as empty.
         */
        fun checkAccessibilityState(contentResolver: ContentResolver): Boolean =
            Settings.Secure.getInt(contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 0) == 1 &&
                (Settings.Secure.getString(contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: "")
                    .contains(XiAccessibilityService::class.java.simpleName)
    }
}

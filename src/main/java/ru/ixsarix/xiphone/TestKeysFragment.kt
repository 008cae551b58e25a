/*
 * Shows whether the app's accessibility service is enabled and logs the messages it broadcasts
 * while this screen is in the foreground. The state label is refreshed and a receiver is
 * registered on each resume, and the receiver is unregistered on each pause. Each broadcast is
 * shown at the top of a text log with a timestamp, so newer entries appear above older ones.
 */
package ru.ixsarix.xiphone

import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import java.text.SimpleDateFormat
import java.util.Locale

import ru.ixsarix.utils.Logger
import ru.ixsarix.xiphone.databinding.TestKeysFragmentBinding

class TestKeysFragment : Fragment() {

    private val logger: Logger = XiPhoneApp.getLogger()
    private val logTag = "xiPhone.Test.Keys"
    private lateinit var binding: TestKeysFragmentBinding
    /**
     * A new receiver is created on every resume, and onPause unregisters the one from the latest
     * resume.
     */
    private var broadcastReceiver: XiBroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        logger.d(logTag, "create")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        log("createView")

        binding = TestKeysFragmentBinding.inflate(layoutInflater)

        binding.accessibilityButton.setOnClickListener {
            XiAccessibilityService.launchAccessibilitySettings(requireContext())
        }

        return binding.root
    }

    override fun onResume() {
        super.onResume()

        val context = requireContext()

        logger.d(logTag, "resume")

        val accessibilityState = XiAccessibilityService.checkAccessibilityState(
            requireActivity().getContentResolver()
        )
        log("accessibility enabled: $accessibilityState")

        binding.accessibilityState.text = context.resources.getString(
            R.string.test_keys_accessibility_state,
            context.resources.getString(if(accessibilityState) R.string.state_on else R.string.state_off)
        )

        broadcastReceiver = XiBroadcastReceiver { _, intent ->
            processBroadcast(intent)
        }

        IntentFilter().apply {
            addAction("XiAccessibility Broadcast Message")
            // The receiver is not exported, so broadcasts with this action from other apps do not
            // reach it.
            ContextCompat.registerReceiver(context, broadcastReceiver, this, ContextCompat.RECEIVER_NOT_EXPORTED)
        }
    }

    override fun onPause() {
        super.onPause()

        logger.d(logTag, "pause")

        requireContext().unregisterReceiver(broadcastReceiver)
    }

    private fun processBroadcast(intent: Intent) {
        // Intents without an action are ignored, and a missing msg extra is shown as an empty
        // line.
        if(intent.action == null) {
            return
        }

        val msg = intent.getStringExtra("msg") ?: ""
        log("broadcast[${intent.action}] $msg")

        // add to the log
        val s = String.format(
            "%s %s\n%s",
            SimpleDateFormat("HH:mm:ss ", Locale.getDefault()).format(System.currentTimeMillis()),
            msg,
            binding.messageLog.text
        )
        binding.messageLog.text = s
    }

    private fun log(msg: String) {
        logger.d(logTag, msg)
    }
}

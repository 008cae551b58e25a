/*
 * A debug screen that shows a stored numeric id and runs requests through the app's web daemon
 * client. One click listener handles every button by view id. The id button opens a number dialog
 * on the UI thread and saves a valid new id to default shared preferences. The other buttons run a
 * request in a GlobalScope coroutine. That coroutine sends status and answer strings in a Handler
 * message with what = 1. The main-looper handler writes them into the status and answer views.
 * onCreate must run before the views are built and clicked, because it creates the handler and the
 * preferences and loads sduktId.
 */
package ru.ixsarix.xiphone

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.content.SharedPreferences
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.ixsarix.utils.Logger
import ru.ixsarix.utils.getLocalIFs
import ru.ixsarix.utils.getSystemInfo
import ru.ixsarix.xiphone.databinding.TestSduktFragmentBinding

class TestSduktFragment : Fragment() {
    private val logTag = "xiPhone.Test.Sdukt"
    private val logger: Logger = XiPhoneApp.getLogger()

    private lateinit var binding: TestSduktFragmentBinding

    val daemon: WebDaemonClient = XiPhoneApp.getWebDaemonClient()

    lateinit var pref: SharedPreferences
    lateinit var handler: Handler

    /**
     * One listener handles all four buttons, chosen by view id. Clicks on views that are not
     * Buttons are ignored.
     */
    val onClickListener = View.OnClickListener { view: View ->
        if (view is Button) {
            logger.d(logTag, "action: ${view.text}")
            when (view.id) {

                R.id.test_sdukt_id -> {
                    // A new EditText is built for each dialog, prefilled with the current id.
                    EditText(requireActivity()).let {
                        it.layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT
                        )
                        it.inputType = InputType.TYPE_CLASS_NUMBER
                        it.setText(sduktId.toString())
                        AlertDialog.Builder(requireContext())
                            .setTitle(R.string.test_sdukt_id_title)
                            .setView(it)
                            .setNegativeButton(R.string.dialog_cancel) { _, _ -> }
                            .setPositiveButton(R.string.dialog_ok) { _, _ ->
                                val id = it.text.toString().toLongOrNull() ?: 0
                                if (id != 0L && id != sduktId) {
                                    logger.d(logTag, "change sduktId: $sduktId -> ${id}")
                                    sduktId = id
                                    binding.testSduktId.text =
                                        resources.getString(R.string.test_sdukt_id, sduktId)
                                    // The id is stored as a string under "sdukt_id", the same form
                                    // onCreate reads back.
                                    pref.edit().putString("sdukt_id", sduktId.toString()).apply()
                                }
                            }
                            .show()

                    }
                }

                else -> GlobalScope.launch {
                    // Each branch yields a (status, answer) pair. For daemon calls, the answer is
                    // the returned JSON object printed with 4-space indent, or null when none came
                    // back.
                    val (status, answer) = try {
                        when (view.id) {
                            R.id.test_sdukt_config -> daemon.getConfig(sduktId, "ALL").let { Pair(it.first.status, it.second?.toString(4)) }

                            R.id.test_sdukt_info -> daemon.getInfo().let { Pair(it.first.status, it.second?.toString(4)) }

                            // Builds the touch payload from the current id, the fixed value 256,
                            // and the app, OS and device fields of getSystemInfo. The device and
                            // model are joined and trimmed.
                            R.id.test_sdukt_touch -> getSystemInfo().let { sysInfo ->
                                JSONObject()
                                    .put("id", sduktId)
                                    .put("sd", 256)
                                    .put("ver", sysInfo["APP"])
                                    .put("os", sysInfo["OS"])
                                    .put("hw", "${sysInfo["Device"]} ${sysInfo["Model"]}".trim())
                                    .also {
                                        // The ip and mac fields come only from the first local
                                        // interface, and are added only when at least one
                                        // interface exists.
                                        getLocalIFs().run {
                                            if (size > 0) {
                                                val eth = first()
                                                it.put("ip", eth.IP).put("mac", eth.MAC)
                                            }
                                        }
                                    }
                            }.let { json ->
                                daemon.touch(sduktId, json).let { Pair(it.first.status, it.second?.toString(4)) }
                            }

                            else -> Pair("unknow action [${view.text}]", "")
                        }
                    } catch (e: Exception) {
                        // Any exception becomes a status of its message and an answer of its
                        // toString, so the coroutine still posts a result.
                        Pair(e.message ?: "?", e.toString())
                    }
                    // The coroutine does not touch views. The message carries both strings to the
                    // main-looper handler, and what = 1 is the only code that handler acts on.
                    handler.obtainMessage(1).also {
                        it.data.putString("status", status)
                        it.data.putString("answer", answer)
                        handler.sendMessage(it)
                    }
                }

            }

        }

    }

    /**
     * Holds 0 until onCreate loads the saved value.
     */
    var sduktId: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.d(logTag, "created")
        // Because the handler runs on the main looper, binding updates happen on the UI thread.
        // Messages with any other code are ignored but still reported as handled.
        handler = Handler(Looper.getMainLooper()) {
            if (it.what == 1) {
                // Missing strings, such as a null answer from the coroutine, are shown as empty
                // text.
                val status = it.data.getString("status") ?: ""
                binding.testSduktStatus.text = status
                logger.d(logTag, "  -> $status")
                binding.testSduktAnswer.text = it.data.getString("answer") ?: ""
            }
            return@Handler true
        }
        pref = PreferenceManager.getDefaultSharedPreferences(requireActivity())
        // A missing or non-numeric preference falls back to 0.
        sduktId = (pref.getString("sdukt_id", "0")?.toLongOrNull() ?: 0)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = TestSduktFragmentBinding.inflate(layoutInflater)

        // sduktId is already loaded here, because onCreate runs before onCreateView.
        binding.testSduktId.text = resources.getString(R.string.test_sdukt_id, sduktId)
        binding.testSduktId.setOnClickListener(onClickListener)
        binding.testSduktInfo.setOnClickListener(onClickListener)
        binding.testSduktTouch.setOnClickListener(onClickListener)
        binding.testSduktConfig.setOnClickListener(onClickListener)

        binding.testSduktStatus.text = ""
        binding.testSduktAnswer.apply {
            text = ""
            // Long pretty-printed JSON answers can be scrolled inside the text view.
            movementMethod = ScrollingMovementMethod()
        }

        return binding.root
    }

}

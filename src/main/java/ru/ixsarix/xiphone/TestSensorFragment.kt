/*
 * Test screen for the handset key, NFC tags and the temperature sensor. onResume turns on the
 * temperature listener and NFC reader mode, and onPause turns both off, so they work only while
 * the screen is in front. The handset switch changes only through fKeyDown and fKeyUp, which
 * receive raw key codes from their caller.
 */
package ru.ixsarix.xiphone

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.nfc.NfcAdapter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import ru.ixsarix.utils.Logger
import ru.ixsarix.utils.bytesToHex
import ru.ixsarix.xiphone.databinding.TestSensorFragmentBinding

// Тест датчиков: рычаг трубки (клавиша 138), NFC-метка и датчик температуры.
class TestSensorFragment : Fragment(), SensorEventListener {

    private val logger: Logger = XiPhoneApp.getLogger()
    private val logTag = "xiPhone.Test.Sensor"
    private lateinit var binding: TestSensorFragmentBinding
    private var sensorManager: SensorManager? = null
    private var nfcAdapter: NfcAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = TestSensorFragmentBinding.inflate(layoutInflater)
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        logger.d(logTag, "resume")
        // The manager and the sensor are looked up again on every resume.
        sensorManager = requireContext().getSystemService(Context.SENSOR_SERVICE) as SensorManager?
        val temp = sensorManager?.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE)
        if (temp != null) sensorManager?.registerListener(this, temp, SensorManager.SENSOR_DELAY_NORMAL)
        else binding.sensorTemp.text = getString(R.string.test_sensor_temp, "-")
        nfcAdapter = NfcAdapter.getDefaultAdapter(requireContext())
        // The reader callback runs off the UI thread, so the text is set through runOnUiThread;
        // once the fragment is detached, activity is null and the update is skipped.
        nfcAdapter?.enableReaderMode(requireActivity(), { tag ->
            val id = bytesToHex(tag.id)
            logger.d(logTag, "nfc tag: $id")
            activity?.runOnUiThread { binding.sensorNfc.text = getString(R.string.test_sensor_nfc, id) }
        }, NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_NFC_F or
                NfcAdapter.FLAG_READER_NFC_V, null)
    }

    override fun onPause() {
        super.onPause()
        // This mirrors onResume; reader mode is bound to the activity, so it is disabled on that
        // same activity.
        sensorManager?.unregisterListener(this)
        nfcAdapter?.disableReaderMode(requireActivity())
    }

    override fun onSensorChanged(event: SensorEvent) {
        // The first value is the temperature, so 23.5 is shown as "23.5 °C".
        binding.sensorTemp.text = getString(R.string.test_sensor_temp, "%.1f °C".format(event.values[0]))
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    fun fKeyDown(keyCode: Int) {
        // The switch follows key 138: it is unchecked while the key is down and checked once it is
        // released.
        if (keyCode == 138) binding.sensorHangup.isChecked = false
    }

    fun fKeyUp(keyCode: Int) {
        if (keyCode == 138) binding.sensorHangup.isChecked = true
    }
}

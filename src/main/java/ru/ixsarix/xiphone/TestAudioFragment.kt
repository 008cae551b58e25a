/*
 * Records microphone audio to one file in the app's data directory, plays it back, rings the
 * default ringtone and switches the speakerphone, all driven from a test screen. Clicks go through
 * one shared listener to start/stop pairs, and each start works as a toggle when its recorder,
 * player or ringtone already exists. A repeating timer created in onResume shows the elapsed
 * recording time, and onPause stops any recording and cancels that timer. The playback button is
 * enabled only while no recording runs and the file holds data.
 */
package ru.ixsarix.xiphone

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import java.io.File
import java.util.Timer
import java.util.TimerTask
import ru.ixsarix.utils.formatDuration
import ru.ixsarix.xiphone.databinding.TestAudioFragmentBinding

class TestAudioFragment : Fragment() {

    private val logTag = "xiPhone.Test.Audio"
    private val logger = XiPhoneApp.getLogger()

    /**
     * The setter skips unchanged text, so the 500 ms timer ticks only touch the view when the
     * value changes. It writes to binding, so it must not be assigned before onCreateView inflates
     * it; the "." start value makes the first assignment of "" differ and clear the view.
     */
    var status: String = "."
        set(v) {
            if (v == field) return
            binding.testAudioStatus.text = v
            field = v
        }

    private lateinit var binding: TestAudioFragmentBinding
    private lateinit var audioFile: File
    private lateinit var audioManager: AudioManager

    private var ringTone: Ringtone? = null
    var recorder: MediaRecorder? = null
    var player: MediaPlayer? = null
    var started: Long = 0
    var duration: Long = 0
    lateinit var timer: Timer
    lateinit var handler: Handler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.d(logTag, "created")
        // The same file is reused for every recording and deleted before each new one starts.
        audioFile = File(requireActivity().dataDir, "test_audio")
        audioManager = requireActivity().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager.mode = AudioManager.MODE_NORMAL
        audioManager.isSpeakerphoneOn = false
        // This handler is only used to auto-stop the ringtone; posted Runnables run directly and
        // never reach the callback given here.
        handler = Handler(Looper.getMainLooper()) { true }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The recording, its playback and the ringing do not outlive the fragment.
        stopPlayback()
        stopRinging()
        deleteAudioFile()
    }

    override fun onPause() {
        super.onPause()
        stopRecord()
        // A cancelled Timer cannot be scheduled again, which is why onResume builds a new one each
        // time.
        timer.cancel()
    }

    override fun onResume() {
        super.onResume()
        timer = Timer("audio", false).apply {
            // shows the elapsed recording time while recording
            scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    // TimerTask runs on the timer's own thread, while status writes to a view, so
                    // the update is moved to the UI thread.
                    requireActivity().runOnUiThread {
                        val now = System.currentTimeMillis()
                        if (recorder != null && started > 0)
                            status = formatDuration(now - started)
                    }
                }
            }, 500, 500)
        }
        updateButtons()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = TestAudioFragmentBinding.inflate(layoutInflater)
        binding.testAudioSpeackerphone.setOnClickListener(onClickListener)
        binding.testAudioRecord.setOnClickListener(onClickListener)
        binding.testAudioPlayback.setOnClickListener(onClickListener)
        binding.testAudioRinging.setOnClickListener(onClickListener)
        status = ""
        return binding.root
    }

    private fun deleteAudioFile() {
        if (audioFile.exists()) {
            logger.d(logTag, "delete audio file, ${audioFile.length()} bytes ...")
            val res = audioFile.delete()
            logger.d(logTag, "  ${res}")
        }
    }

    /**
     * A missing or zero-length file, or a recording still in progress, keeps playback disabled.
     */
    private fun updateButtons() {
        binding.testAudioPlayback.isEnabled =
            (recorder == null  &&  audioFile.exists()  &&  audioFile.length() > 0)
    }

    private fun startRecord(): Boolean {
        // A second click on record stops the recording and returns false even when stopping
        // succeeds.
        if (recorder != null) {
            stopRecord()
            return false
        }
        // From API 31 the recorder is built with a Context; older releases only have the
        // no-argument constructor.
        recorder = if (Build.VERSION.SDK_INT < 31) MediaRecorder() else MediaRecorder(requireContext())
        logger.d(logTag, "start record...")
        try {
            deleteAudioFile()
            // MediaRecorder requires this order of source, format, encoder, output file, prepare
            // and start; calling them out of order throws IllegalStateException, which the catch
            // below handles.
            recorder?.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.DEFAULT)
                setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT)
                setOutputFile(audioFile)
                prepare()
                start()
            }
            started = System.currentTimeMillis()
            updateButtons()
        } catch (e: Exception) {
            logger.e(logTag, "  X:" + e.message)
            // Clearing the recorder after a failure lets the next click start a fresh recording
            // instead of taking the stop path.
            recorder?.release()
            recorder = null
            return false
        }
        return true
    }

    private fun stopRecord(): Boolean {
        if (recorder == null) return true
        logger.d(logTag, "stop record...")
        try {
            recorder?.apply {
                stop()
                reset()
                release()
            }
            recorder = null
            // Duration uses wall-clock time; with 9 999 ms elapsed the log shows 9 sec because of
            // integer division.
            duration = System.currentTimeMillis() - started
            logger.d(logTag, "  done, ${audioFile.length()} bytes, ${duration / 1000} sec")
            updateButtons()
        } catch (e: Exception) {
            logger.e(logTag, "  X:" + e.message)
            recorder?.release()
            recorder = null
            updateButtons()
            return false
        }
        return true
    }

    private fun startPlayback(): Boolean {
        // A click while playing stops playback instead of restarting it.
        if (player != null) {
            stopPlayback()
            return true
        }
        if (recorder != null) return false
        logger.d(logTag, "start playback ...")
        try {
            if (!audioFile.exists()  ||  audioFile.length() == 0L) {
                logger.d(logTag, "  x: no audio file exists")
                return false
            }
            player = MediaPlayer()
            player?.apply {
                // Clearing the player on completion lets the next click start playback again from
                // the beginning.
                setOnCompletionListener {
                    logger.d(logTag, "playback complete")
                    stopPlayback()
                }
                setVolume(1f, 1f)
                setDataSource(audioFile.absolutePath)
                setAudioAttributes(AudioAttributes.Builder().build())
                prepare()
                start()
            }
            logger.d(logTag, "  done")
        } catch (e: Exception) {
            logger.e(logTag, "  X:" + e.message)
            player?.release()
            player = null
            return false
        }
        return true
    }

    private fun stopPlayback(): Boolean {
        if (player == null) return true
        logger.d(logTag, "stop playback ...")
        try {
            player?.apply {
                stop()
                reset()
                release()
            }
            player = null
            logger.d(logTag, "  done")
        } catch (e: Exception) {
            logger.e(logTag, "  X:" + e.message)
            return false
        }
        return true
    }

    private fun startRinging() {
        if (ringTone != null) {
            stopRinging()
            return
        }
        logger.d(logTag, "start ringing")
        val defaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(requireContext(), RingtoneManager.TYPE_RINGTONE)
        ringTone = RingtoneManager.getRingtone(requireContext(), defaultRingtoneUri)
        // If no ringtone can be resolved, ringTone stays null and nothing plays, so the next click
        // simply tries again.
        if (ringTone != null) {
            audioManager.mode = AudioManager.MODE_RINGTONE
            ringTone!!.play()
            // Ringing stops by itself after 10 000 ms unless stopped earlier.
            handler.postDelayed({ stopRinging() }, 10000)
        }
    }

    private fun stopRinging() {
        if (ringTone == null) return
        logger.d(logTag, "stop ringing")
        // Removing all callbacks drops the pending auto-stop, so it cannot fire later against a
        // new ringtone; the handler has no other work.
        handler.removeCallbacksAndMessages(null)
        ringTone!!.stop()
        ringTone = null
    }

    private val onClickListener = View.OnClickListener {
        when (it.id) {
            R.id.test_audio_record -> {
                startRecord()
            }

            R.id.test_audio_playback -> {
                startPlayback()
            }

            R.id.test_audio_ringing -> {
                // The toggle is decided here, so startRinging is only called while nothing is
                // ringing.
                if (ringTone == null) startRinging() else stopRinging()
            }

            R.id.test_audio_speackerphone -> {
                // The view has already flipped its checked state by the time the click arrives, so
                // isChecked is the new setting.
                val checked = binding.testAudioSpeackerphone.isChecked
                logger.d(logTag, "speakerphone: " + checked)
                audioManager.isSpeakerphoneOn = checked
            }

        }
    }
}

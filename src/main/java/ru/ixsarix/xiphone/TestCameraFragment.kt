/*
 * Provides a camera test screen that lists the device's cameras, previews the chosen one on a
 * TextureView and lets the user pick a rotation that is saved in shared preferences. Camera ids
 * are gathered once in onCreate and shown in a spinner, so spinner positions and camList indices
 * match. openCamera, closeCamera and reopenCamera share camera and camIdx, where camIdx of -1
 * means nothing is open. Opening is triggered by the spinner, by onResume and by the surface
 * becoming available, and onPause closes the camera so that the next resume can open it again.
 */
package ru.ixsarix.xiphone

import android.content.Context
import android.content.SharedPreferences
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter

import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import ru.ixsarix.utils.Logger
import ru.ixsarix.xiphone.databinding.TestCameraFragmentBinding

class TestCameraFragment : Fragment(), TextureView.SurfaceTextureListener {

    private val logTag = "xiPhone.Test.Camera"
    private val logger: Logger = XiPhoneApp.getLogger()

    /**
     * Starts at -1, the value the rotation spinner's first position maps to.
     */
    private var cameraRotation = -1

    /**
     * Each entry reads like "0: back", and openCamera recovers the camera id from the text before
     * the colon.
     */
    private val camList = mutableListOf<String>()
    private lateinit var binding: TestCameraFragmentBinding
    private lateinit var cameraManager: CameraManager
    private var camera: Camera? = null
    /**
     * Spinner position of the open camera, or -1 when none is open; openCamera compares against it
     * to skip reopening the same camera.
     */
    private var camIdx = -1

    private var orientation = 0

    private  lateinit var preferences: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.d(logTag, "created")

        requireActivity().also {
            cameraManager = it.getSystemService(Context.CAMERA_SERVICE) as CameraManager

            // enum all cameras
            logger.d(logTag, "enum cameras...")
            cameraManager.cameraIdList.forEach { cid ->
                val characteristics = cameraManager.getCameraCharacteristics(cid)
                // The non-null assertion throws if a camera reports no lens facing.
                val facing = characteristics.get(CameraCharacteristics.LENS_FACING)!!
                val s = "${cid}: ${when (facing) {
                    CameraCharacteristics.LENS_FACING_FRONT -> "front"
                    CameraCharacteristics.LENS_FACING_BACK -> "back"
                    else -> "?"
                }}"
                camList.add(s)
                logger.d(logTag, "  $s")
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // onAttach runs before onCreate and onCreateView, so preferences is ready when
        // onCreateView reads the saved rotation.
        orientation = this.resources.configuration.orientation
        preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        binding = TestCameraFragmentBinding.inflate(layoutInflater)

        binding.cameraList.apply {
            adapter = ArrayAdapter<String>(
                requireContext(),
                R.layout.spinner,
                camList.toTypedArray()
            )

            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parentView: AdapterView<*>?,
                    selectedItemView: View?,
                    position: Int,
                    id: Long
                ) {
                    openCamera(position)
                }

                override fun onNothingSelected(parentView: AdapterView<*>?) {}
            }
        }

        binding.cameraRotation.apply {
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parentView: AdapterView<*>?,
                    selectedItemView: View?,
                    position: Int,
                    id: Long
                ) {
                    // Spinner positions are offset by one, so position 0 gives -1 and position 1
                    // gives 0.
                    val r = position - 1
                    setCameraRotation(r)
                    preferences.edit()
                        .putString("camera_rotation", r.toString())
                        .apply()
                }

                override fun onNothingSelected(parentView: AdapterView<*>?) {}
            }
        }

        // read saved camera rotation:
        val r = preferences.getString("camera_rotation", "")?.toIntOrNull()
        // A stored -1 or unparsable value is not restored, which leaves the initial -1.
        if ((r != null) && (r >= 0)) {
            setCameraRotation(r)
        }

        binding.previewTexture.surfaceTextureListener = this

        return binding.root
    }

    private fun setCameraRotation(v: Int) {

        // setSelection below fires onItemSelected, which calls back here with the same value, and
        // this early return ends that loop.
        if (v == cameraRotation) {
            return
        }
        logger.d(logTag, "cameraRotation: $cameraRotation -> $v")

        cameraRotation = v
        // Keeps the spinner in step when the rotation comes from preferences rather than from the
        // user.
        binding.cameraRotation.setSelection(v + 1)
        reopenCamera()
    }

    override fun onPause() {
        super.onPause()

        closeCamera()
    }

    override fun onResume() {
        super.onResume()

        openCamera(binding.cameraList.selectedItemPosition)

    }

    private fun openCamera(idx: Int) : Boolean {
        logger.d(logTag, "openCamera($idx)...")
        var rc: Boolean

        // Returns false without reopening, so a second trigger for the same camera, for example
        // onResume after the surface callback, does nothing.
        if (idx == camIdx) {
            logger.d(logTag, "  -> already opened")
            return false
        }

        if ((idx < 0) || (idx >= camList.size)) {
            logger.d(logTag, "  -> invalid idx")
            return false
        }

        try {
            closeCamera()

            camera = Camera(
                requireContext(),
                logger,
                cameraManager,
                camList[idx].split(":")[0],
                binding.previewHolder,
                binding.previewTexture,
                orientation,
                cameraRotation
            )
            // camIdx is only updated after open succeeds, so a failed open leaves it at -1 from
            // closeCamera.
            camera!!.open()
            camIdx = idx
            rc = true

        } catch (e: Exception) {
            logger.d(logTag, "  X:${e.message}")
            rc = false
        }

        return rc
    }

    private fun closeCamera() {
        if (camera != null) {
            logger.d(logTag, "closeCamera...")

            try {
                // If close throws, camera and camIdx keep their old values, and later opens of the
                // same index are skipped.
                camera!!.close()
                camera = null
                camIdx = -1
                logger.d(logTag, "  ok")

            } catch (e: Exception) {
                logger.d(logTag, "  X:${e.message}")
            }
        }
    }

    private fun reopenCamera() {
        logger.d(logTag, "reopenCamera...")

        // Saved first because closeCamera resets camIdx to -1; when nothing was open, the -1 makes
        // openCamera return false.
        val i = camIdx
        closeCamera()
        openCamera(i)
    }

    override fun onSurfaceTextureAvailable(
        surface: SurfaceTexture,
        width: Int,
        height: Int
    ) {
        logger.d(logTag, "surface available: $width x $height")

        // Always opens the first listed camera, whatever the spinner shows.
        openCamera(0)
    }

    /**
     * Returning true lets the TextureView release the SurfaceTexture itself.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean = true

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
}

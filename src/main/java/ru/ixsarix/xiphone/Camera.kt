/*
 * Opens one camera2 device by id and shows its live preview in a TextureView. open() checks the
 * camera permission and asks the CameraManager to open the device. cameraCallback then stores the
 * device and its characteristics and calls createPreviewSession, which resizes the TextureView and
 * starts a repeating preview request on a capture session. device, props and captureSession are
 * shared state set by these callbacks, so the preview can only start after onOpened has run.
 */
package ru.ixsarix.xiphone

import android.content.Context
import android.content.res.Configuration
import android.graphics.ImageFormat
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.view.Surface
import android.view.TextureView
import android.view.View

import ru.ixsarix.utils.Logger

class Camera(
    val context: Context,
    val logger: Logger,
    val manager: CameraManager,
    val id: String,
    val previewHolder: View,
    val surfaceHolder: TextureView,
    val orientation: Int,
    val rotation: Int,
) {
    /**
     * Per-camera log tag, so output from several Camera instances can be told apart by id.
     */
    private val logTag = "xiPhone.Test.Camera.$id"

    private var device: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    private var props: CameraCharacteristics? = null

    /**
     * The null handler passed to openCamera means these callbacks run on the looper of the thread
     * that called open().
     */
    private val cameraCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) {
            logger.d(logTag, "opened")
            device = camera
            // props must be set before createPreviewSession, because the sizing step there reads
            // it and is skipped when it is null.
            props = manager.getCameraCharacteristics(id)
            createPreviewSession()
        }

        override fun onDisconnected(camera: CameraDevice) {
            logger.d(logTag, "closed")
            // Closes the stored device rather than the camera argument; both refer to the same
            // device once onOpened has run.
            device?.close()
            device = null
        }

        override fun onError(camera: CameraDevice, error: Int) {
            logger.d(logTag, "error: $error")
            camera.close()
            device = null
        }
    }

    fun open() {
        logger.d(logTag, "open...")
        try {
            // Without the CAMERA permission, open() logs and returns, so no callback fires and no
            // preview starts.
            if (context.checkSelfPermission(android.Manifest.permission.CAMERA) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                logger.d(logTag, "  x: no premission")
                return
            }
            // Opening is asynchronous: success only means the request was accepted, and the device
            // arrives later in onOpened.
            manager.openCamera(id, cameraCallback, null)
            logger.d(logTag, "  ok")
        } catch (e: Exception) {
            logger.e(logTag, "  X:${e.message}")
        }
    }

    /**
     * Clears device so a later open() starts fresh; captureSession is left as it is.
     */
    fun close() {
        device?.let {
            it.close()
            device = null
        }
    }

    private fun createPreviewSession() {
        logger.d(logTag, "create preview...")
        try {
            props?.let { characteristics ->
                val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                // Only the first size of the PRIVATE format is used, and it is used only to decide
                // orientation in the portrait branch below.
                map?.getOutputSizes(ImageFormat.PRIVATE)?.let { sizes ->
                    if (sizes.isNotEmpty()) {
                        val w = sizes[0].width
                        val h = sizes[0].height
                        logger.d(logTag, "  picture size: w:${w} h:${h} o:${orientation} r:1.3333333")
                        val hw = previewHolder.width
                        val hh = previewHolder.height
                        val lp = surfaceHolder.layoutParams
                        // Fit the preview into its holder with a 4:3 aspect ratio
                        if (orientation == Configuration.ORIENTATION_PORTRAIT && rotation <= 0) {
                            if (w > h) {
                                lp.height = hh
                                lp.width = (hh / (648f / 486f)).toInt()
                            }
                        } else {
                            lp.height = (hw / (648f / 486f)).toInt()
                            lp.width = hw
                            surfaceHolder.setTransform(null)
                        }
                        surfaceHolder.layoutParams = lp
                        logger.d(logTag, "  preview size: w:${hw}->${lp.width} h:${hh}->${lp.height} o:${orientation}")
                    }
                }
            }

            // Wraps the TextureView's SurfaceTexture, so the view must already be laid out with
            // its texture available. The same surface is the request target and the session's only
            // output.
            val surface = Surface(surfaceHolder.surfaceTexture)
            val builder = device?.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)?.apply {
                addTarget(surface)
            }
            device?.createCaptureSession(listOf(surface), object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) {
                    captureSession = session
                    try {
                        // A repeating request streams preview frames until the session or device
                        // is closed; builder was built from device before the session was created.
                        captureSession?.setRepeatingRequest(builder!!.build(), null, null)
                        logger.d(logTag, "  ok")
                    } catch (e: CameraAccessException) {
                        logger.e(logTag, "  X:${e.message}")
                    }
                }

                override fun onConfigureFailed(session: CameraCaptureSession) {

                }
            }, null)
        } catch (e: Exception) {
            logger.e(logTag, "  X:${e.message}")
        }
    }

}

package com.dratalor.kyc.camera

import android.content.Context
import android.util.Log
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceOrientedMeteringPointFactory
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.lifecycle.awaitInstance
import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Binds CameraX preview + frame analysis to a lifecycle. Call initialize() first; startCamera,
 * stopCamera and configureForFingerprint must run on the main thread.
 */
class CameraManager(private val context: Context) {

    private var cameraProvider: ProcessCameraProvider? = null
    private var camera: Camera? = null
    private val analysisExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Gets the process camera provider; false if CameraX cannot be set up. Returns on the main
     * thread, where the caller goes on to bind.
     */
    suspend fun initialize(): Boolean = withContext(Dispatchers.Main) {
        try {
            cameraProvider = ProcessCameraProvider.awaitInstance(context)
            true
        } catch (e: Exception) {
            Log.e(TAG, "Camera provider unavailable: ${e.message}", e)
            false
        }
    }

    /** Unbinds everything, then binds a preview into [previewView] and [analyzer] on frames. */
    fun startCamera(
        lifecycleOwner: LifecycleOwner,
        previewView: PreviewView,
        useFrontCamera: Boolean,
        analyzer: ImageAnalysis.Analyzer
    ) {
        val provider = cameraProvider ?: run {
            Log.e(TAG, "startCamera before initialize")
            return
        }
        val preview = Preview.Builder().build()
        preview.surfaceProvider = previewView.surfaceProvider
        val imageAnalysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
            .build()
        imageAnalysis.setAnalyzer(analysisExecutor, analyzer)
        val selector =
            if (useFrontCamera) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
        try {
            provider.unbindAll()
            camera = provider.bindToLifecycle(lifecycleOwner, selector, preview, imageAnalysis)
        } catch (e: Exception) {
            Log.e(TAG, "Camera binding failed: ${e.message}", e)
        }
    }

    /** Torch on (when the camera has a flash) and focus/metering on the centre of the frame. */
    fun configureForFingerprint() {
        val cam = camera ?: return
        if (cam.cameraInfo.hasFlashUnit()) {
            cam.cameraControl.enableTorch(true)
        }
        val centre = SurfaceOrientedMeteringPointFactory(1f, 1f).createPoint(0.5f, 0.5f)
        cam.cameraControl.startFocusAndMetering(FocusMeteringAction.Builder(centre).build())
    }

    fun stopCamera() {
        cameraProvider?.unbindAll()
        camera = null
    }

    fun shutdown() {
        stopCamera()
        analysisExecutor.shutdown()
    }

    private companion object {
        const val TAG = "CameraManager"
    }
}

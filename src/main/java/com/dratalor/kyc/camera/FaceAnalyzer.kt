package com.dratalor.kyc.camera

import android.graphics.Bitmap
import android.util.Log
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs ML Kit face detection (with eye-open classification) on each upright camera frame and
 * reports the first face, or null, together with the frame. The callback runs on the main thread
 * (ML Kit task listeners). Frames arriving while a detection is in flight are dropped.
 */
class FaceAnalyzer(
    private val onFaceDetected: (Face?, Bitmap?) -> Unit
) : ImageAnalysis.Analyzer {

    private val detector = FaceDetection.getClient(
        FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
            .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
            .build()
    )

    private val inFlight = AtomicBoolean(false)

    override fun analyze(imageProxy: ImageProxy) {
        if (!inFlight.compareAndSet(false, true)) {
            imageProxy.close()
            return
        }
        // The decoded bitmap owns its pixels, so the frame is released before detection runs.
        val bitmap = try {
            imageProxyToBitmap(imageProxy)?.let {
                correctBitmapOrientation(it, imageProxy.imageInfo.rotationDegrees)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Frame conversion failed: ${e.message}", e)
            null
        } finally {
            imageProxy.close()
        }
        if (bitmap == null) {
            inFlight.set(false)
            return
        }
        detector.process(InputImage.fromBitmap(bitmap, 0))
            .addOnSuccessListener { faces -> onFaceDetected(faces.firstOrNull(), bitmap) }
            .addOnFailureListener { e ->
                Log.e(TAG, "Face detection failed: ${e.message}", e)
                onFaceDetected(null, bitmap)
            }
            .addOnCompleteListener { inFlight.set(false) }
    }

    private companion object {
        const val TAG = "FaceAnalyzer"
    }
}

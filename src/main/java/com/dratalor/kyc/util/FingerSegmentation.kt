package com.dratalor.kyc.util

import android.graphics.Bitmap
import com.dratalor.kyc.ui.components.DetectedFingertips

/**
 * The four fingertip images cut from one frame, in index, middle, ring, little order
 */
data class FourFingerSegmentationResult(
    val index: Bitmap?,
    val middle: Bitmap?,
    val ring: Bitmap?,
    val little: Bitmap?,
    val success: Boolean,
    val message: String
)

/**
 * Cuts the detected fingertip boxes out of a camera frame
 */
object FingerSegmentation {

    /**
     * Crop each detected fingertip box (normalized to the frame) out of the bitmap.
     * Succeeds only when all four fingertips were cut out.
     */
    fun segmentFingertips(bitmap: Bitmap, fingertips: DetectedFingertips): FourFingerSegmentationResult {
        val crops = fingertips.toList().map { tip ->
            if (!tip.isDetected) return@map null
            val box = tip.toRectF()
            val left = (box.left * bitmap.width).toInt().coerceIn(0, bitmap.width - 1)
            val top = (box.top * bitmap.height).toInt().coerceIn(0, bitmap.height - 1)
            val right = (box.right * bitmap.width).toInt().coerceIn(left + 1, bitmap.width)
            val bottom = (box.bottom * bitmap.height).toInt().coerceIn(top + 1, bitmap.height)
            Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top)
        }
        return result(crops)
    }

    /**
     * Prepare every cut fingertip for upload (finger crop, scaled)
     */
    fun processSegmentedFingers(segmentation: FourFingerSegmentationResult): FourFingerSegmentationResult =
        result(listOf(segmentation.index, segmentation.middle, segmentation.ring, segmentation.little)
            .map { it?.let(FingerprintProcessor::prepareForUpload) })

    private fun result(fingers: List<Bitmap?>): FourFingerSegmentationResult {
        val count = fingers.count { it != null }
        return FourFingerSegmentationResult(
            index = fingers[0],
            middle = fingers[1],
            ring = fingers[2],
            little = fingers[3],
            success = count == 4,
            message = if (count == 4) "4 fingers captured" else "Only $count/4 fingers found, please retake"
        )
    }
}

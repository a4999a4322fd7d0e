/*
 * STAND-IN for com.google.mlkit:face-detection (not served here): only the members the app calls.
 * It computes faces from the frame's pixels by a simple rule instead of a model:
 *  - skin pixel: r > 95, g > 40, b > 20, r > g, r > b, r - g > 15 (the KYC server stand-in's rule);
 *  - the face is the bounding box of all skin pixels, if they are at least 5% of the image, else
 *    there is no face;
 *  - eye regions: boxes of 0.2w x 0.12h of the face box, centred at (0.32w, 0.38h) and
 *    (0.68w, 0.38h) of it; as in ML Kit, the subject's left eye is the one on the image's right;
 *  - eye open probability = clamp(fraction of dark pixels (luma < 90) in the region / 0.15, 0, 1),
 *    only with CLASSIFICATION_MODE_ALL (else null).
 * So a skin-coloured oval with two dark ellipses there has open eyes (~1), without them closed (~0).
 */
package com.google.mlkit.vision.face

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage

object FaceDetection {
    @JvmStatic
    fun getClient(options: FaceDetectorOptions): FaceDetector = FaceDetector(options)
}

class FaceDetectorOptions private constructor(internal val classificationMode: Int) {
    class Builder {
        private var classificationMode = CLASSIFICATION_MODE_NONE
        fun setPerformanceMode(mode: Int) = this
        fun setClassificationMode(mode: Int) = apply { classificationMode = mode }
        fun build() = FaceDetectorOptions(classificationMode)
    }

    companion object {
        const val PERFORMANCE_MODE_FAST = 1
        const val CLASSIFICATION_MODE_NONE = 1
        const val CLASSIFICATION_MODE_ALL = 2
    }
}

class Face internal constructor(
    val boundingBox: Rect,
    val leftEyeOpenProbability: Float?,
    val rightEyeOpenProbability: Float?
)

class FaceDetector internal constructor(private val options: FaceDetectorOptions) : java.io.Closeable {

    fun process(image: InputImage): Task<List<Face>> {
        val bitmap = image.bitmapInternal
            ?: return Tasks.forException(IllegalArgumentException("stand-in reads bitmap images only"))
        return Tasks.forResult(listOfNotNull(detect(bitmap)))
    }

    override fun close() {}

    private fun detect(bitmap: Bitmap): Face? {
        val w = bitmap.width
        val h = bitmap.height
        val px = IntArray(w * h)
        bitmap.getPixels(px, 0, w, 0, 0, w, h)
        var count = 0
        var left = w; var top = h; var right = -1; var bottom = -1
        for (y in 0 until h) for (x in 0 until w) {
            if (isSkin(px[y * w + x])) {
                count++
                if (x < left) left = x
                if (x > right) right = x
                if (y < top) top = y
                if (y > bottom) bottom = y
            }
        }
        if (count < 0.05 * w * h) return null
        val box = Rect(left, top, right + 1, bottom + 1)
        val classify = options.classificationMode == FaceDetectorOptions.CLASSIFICATION_MODE_ALL
        fun eye(cx: Float): Float? = if (!classify) null else {
            val ex = box.left + cx * box.width()
            val ey = box.top + 0.38f * box.height()
            val hw = 0.1f * box.width()
            val hh = 0.06f * box.height()
            var dark = 0
            var all = 0
            for (y in (ey - hh).toInt() until (ey + hh).toInt()) {
                for (x in (ex - hw).toInt() until (ex + hw).toInt()) {
                    if (x !in 0 until w || y !in 0 until h) continue
                    all++
                    if (luma(px[y * w + x]) < 90) dark++
                }
            }
            if (all == 0) 0f else (dark.toFloat() / all / 0.15f).coerceIn(0f, 1f)
        }
        return Face(box, leftEyeOpenProbability = eye(0.68f), rightEyeOpenProbability = eye(0.32f))
    }

    private fun isSkin(c: Int): Boolean {
        val r = (c shr 16) and 0xff
        val g = (c shr 8) and 0xff
        val b = c and 0xff
        return r > 95 && g > 40 && b > 20 && r > g && r > b && r - g > 15
    }

    private fun luma(c: Int): Int =
        (299 * ((c shr 16) and 0xff) + 587 * ((c shr 8) and 0xff) + 114 * (c and 0xff)) / 1000
}

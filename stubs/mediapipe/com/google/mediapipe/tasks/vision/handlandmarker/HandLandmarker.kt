/*
 * STAND-IN for MediaPipe's HandLandmarker (MediaPipe is not served here): only what the app calls.
 * It computes the 21 hand landmarks from the image's pixels by a simple rule instead of a model:
 *  - skin pixel: r > 95, g > 40, b > 20, r > g, r > b, r - g > 15 (the KYC server stand-in's rule);
 *  - the hand is the bounding box of all skin pixels; fewer than 3% of the image: no hand (empty
 *    landmarks list);
 *  - the row at 25% of the box height from its top is scanned: each separate skin run wider than
 *    2% of the image width is a finger, left to right index, middle, ring, little (at most 4);
 *  - a finger's tip is the topmost skin pixel of the run's centre column (going up from that row);
 *    its MCP is at 60% of the box height at that x; DIP and PIP at 1/3 and 2/3 from tip to MCP;
 *  - the wrist is the bottom centre of the box; the thumb (1..4) lies left of the box near the wrist;
 *  - a finger not found has its four points bunched just above the wrist, tip nearest to it, so it
 *    reads as curled (not extended).
 * So a skin palm with four vertical skin bars above it, on a dark background, is a hand with four
 * extended fingers.
 */
package com.google.mediapipe.tasks.vision.handlandmarker

import android.content.Context
import android.graphics.Bitmap
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions

class HandLandmarkerResult internal constructor(private val landmarks: List<List<NormalizedLandmark>>) {
    fun landmarks() = landmarks
}

class HandLandmarker private constructor(private val options: HandLandmarkerOptions) : java.io.Closeable {

    class HandLandmarkerOptions private constructor(internal val numHands: Int) {
        class Builder internal constructor() {
            private var numHands = 1
            fun setBaseOptions(baseOptions: BaseOptions) = this
            fun setNumHands(n: Int) = apply { numHands = n }
            fun setMinHandDetectionConfidence(c: Float) = this
            fun setMinHandPresenceConfidence(c: Float) = this
            fun setMinTrackingConfidence(c: Float) = this
            fun build() = HandLandmarkerOptions(numHands)
        }

        companion object {
            @JvmStatic
            fun builder() = Builder()
        }
    }

    fun detect(image: MPImage): HandLandmarkerResult =
        HandLandmarkerResult(if (options.numHands < 1) emptyList() else listOfNotNull(landmarks(image.bitmap)))

    override fun close() {}

    private fun landmarks(bitmap: Bitmap): List<NormalizedLandmark>? {
        val w = bitmap.width
        val h = bitmap.height
        val px = IntArray(w * h)
        bitmap.getPixels(px, 0, w, 0, 0, w, h)
        val skin = BooleanArray(w * h) { isSkin(px[it]) }
        var count = 0
        var left = w; var top = h; var right = -1; var bottom = -1
        for (y in 0 until h) for (x in 0 until w) if (skin[y * w + x]) {
            count++
            if (x < left) left = x
            if (x > right) right = x
            if (y < top) top = y
            if (y > bottom) bottom = y
        }
        if (count < 0.03 * w * h) return null
        val boxH = bottom - top + 1
        val wristX = (left + right) / 2f
        val wristY = bottom.toFloat()
        fun p(x: Float, y: Float) = NormalizedLandmark((x / w).coerceIn(0f, 1f), (y / h).coerceIn(0f, 1f))

        // Fingers: skin runs on the scan row.
        val scanY = top + boxH / 4
        val centres = mutableListOf<Int>()
        var x = 0
        while (x < w && centres.size < 4) {
            if (!skin[scanY * w + x]) { x++; continue }
            val start = x
            while (x < w && skin[scanY * w + x]) x++
            if (x - start > 0.02 * w) centres += (start + x - 1) / 2
        }
        val mcpY = top + 0.6f * boxH
        val points = ArrayList<NormalizedLandmark>(21)
        points += p(wristX, wristY)
        for (j in 1..4) points += p(left - 0.05f * j * boxH, wristY - 0.08f * j * boxH)
        for (f in 0 until 4) {
            val cx = centres.getOrNull(f)
            if (cx == null) {
                // Curled: MCP, PIP, DIP, tip ever closer to the wrist.
                for (k in 0 until 4) points += p(wristX, wristY - (0.10f - 0.02f * k) * boxH)
                continue
            }
            var tipY = scanY
            while (tipY > 0 && skin[(tipY - 1) * w + cx]) tipY--
            val tip = tipY.toFloat()
            points += p(cx.toFloat(), mcpY)                       // MCP
            points += p(cx.toFloat(), tip + (mcpY - tip) * 2 / 3)  // PIP
            points += p(cx.toFloat(), tip + (mcpY - tip) / 3)      // DIP
            points += p(cx.toFloat(), tip)                        // TIP
        }
        return points
    }

    private fun isSkin(c: Int): Boolean {
        val r = (c shr 16) and 0xff
        val g = (c shr 8) and 0xff
        val b = c and 0xff
        return r > 95 && g > 40 && b > 20 && r > g && r > b && r - g > 15
    }

    companion object {
        @JvmStatic
        fun createFromOptions(context: Context, options: HandLandmarkerOptions) = HandLandmarker(options)
    }
}

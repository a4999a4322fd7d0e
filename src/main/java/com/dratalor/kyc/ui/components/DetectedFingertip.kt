package com.dratalor.kyc.ui.components

import android.graphics.RectF

/**
 * Individual fingertip detection with bounding box
 */
data class DetectedFingertip(
    val name: String,
    val centerX: Float,
    val centerY: Float,
    val width: Float,
    val height: Float,
    val isDetected: Boolean
) {
    /**
     * Convert the center/size box to a RectF
     */
    fun toRectF(): RectF {
        // Center (50, 40) with size 20x10 gives left 40, top 35, right 60, bottom 45.
        val left = centerX - width / 2
        val top = centerY - height / 2
        val right = centerX + width / 2
        val bottom = centerY + height / 2
        return RectF(left, top, right, bottom)
    }
}

package com.dratalor.kyc.ui.components

import android.graphics.RectF

/**
 * Finger guide rectangles and names.
 *
 * Finger order: INDEX, MIDDLE, RING, LITTLE
 */
object FingerGuides {

    /** INDEX finger */
    val INDEX_FINGER = RectF(0f, 0f, 0f, 0f)

    /** MIDDLE finger */
    val MIDDLE_FINGER = RectF(0f, 0f, 0f, 0f)

    /** RING finger */
    val RING_FINGER = RectF(0f, 0f, 0f, 0f)

    /** PINKY/LITTLE finger */
    val PINKY_FINGER = RectF(0f, 0f, 0f, 0f)

    /** All finger guides */
    val ALL_GUIDES: List<RectF> = emptyList()

    /** Finger names for UI feedback */
    val NAMES = listOf("Index", "Middle", "Ring", "Little")
}

/*
 * Groups four fingertip results; each defaults to a named, zero-sized box marked not detected, so
 * a missing detection needs no null.
 */
package com.dratalor.kyc.ui.components

/**
 * Container for all 4 finger detections
 */
data class DetectedFingertips(
    val index: DetectedFingertip = DetectedFingertip("Index", 0f, 0f, 0f, 0f, false),
    val middle: DetectedFingertip = DetectedFingertip("Middle", 0f, 0f, 0f, 0f, false),
    val ring: DetectedFingertip = DetectedFingertip("Ring", 0f, 0f, 0f, 0f, false),
    val little: DetectedFingertip = DetectedFingertip("Little", 0f, 0f, 0f, 0f, false)
) {
    /**
     * False as soon as any single finger is missing.
     */
    val allDetected: Boolean
        get() = index.isDetected && middle.isDetected && ring.isDetected && little.isDetected
    
    /**
     * Ranges from 0 to 4.
     */
    val detectedCount: Int
        get() = listOf(index, middle, ring, little).count { it.isDetected }
    
    /**
     * Always index, middle, ring, little, in that order.
     */
    fun toList(): List<DetectedFingertip> = listOf(index, middle, ring, little)
}

/*
 * Records which of four fingertips have been detected and derives whether all are present and how
 * many are.
 */
package com.dratalor.kyc.ui.components

// Fingertip detection state
data class FingertipDetectionState(
    val index: Boolean = false,
    val middle: Boolean = false,
    val ring: Boolean = false,
    val little: Boolean = false
) {
    /**
     * True only when all four flags are set.
     */
    val allDetected: Boolean
        get() = index && middle && ring && little

    /**
     * Counts the true flags, so index and ring alone give 2.
     */
    val detectedCount: Int
        get() = listOf(index, middle, ring, little).count { it }
}

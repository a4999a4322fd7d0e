package com.dratalor.kyc.camera

import android.graphics.Bitmap
import com.dratalor.kyc.ui.components.DetectedFingertips
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarkerResult

/**
 * One analysed frame of the four-finger capture: whether a hand was found, its fingertip boxes,
 * the upright frame they refer to and the raw landmarker result (null when no hand was found).
 */
data class FourFingerAnalysisResult(
    val handDetected: Boolean,
    val detectedFingertips: DetectedFingertips,
    val bitmap: Bitmap?,
    val landmarkerResult: HandLandmarkerResult?
)

/*
 * Runs MediaPipe hand-landmark detection on CameraX analysis frames and turns the first detected
 * hand into boxes around the index, middle, ring and little fingertips. Each frame is converted to
 * a bitmap, rotated by the frame's rotation and passed to the HandLandmarker built in init. The
 * landmarks then go through detectFingertips, which tests each finger for extension and then sizes
 * and places a box around its tip. Every frame that passes the busy and null-landmarker check ends
 * in exactly one onResult call, and close makes analyze discard all later frames.
 */
package com.dratalor.kyc.camera

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarker
import com.dratalor.kyc.ui.components.DetectedFingertip
import com.dratalor.kyc.ui.components.DetectedFingertips
import kotlin.math.sqrt

/**
 * FourFingerAnalyzer with Dynamic Fingertip Detection
 * 
 * Uses MediaPipe HandLandmarker for fingertip box placement.
 * - Dynamic fingertip box detection using MediaPipe Hand Landmarks
 * - Frames are rotated upright before detection
 */
class FourFingerAnalyzer(
    context: Context,
    private val onResult: (FourFingerAnalysisResult) -> Unit
) : ImageAnalysis.Analyzer {

    /**
     * Landmark indices follow MediaPipe's 21-point hand model, where 0 is the wrist and each
     * finger runs MCP, PIP, DIP, tip in increasing order; the thumb is not used.
     */
    companion object {
        private const val TAG = "FourFingerAnalyzer"
        
        // Box scaling factors relative to the tip-to-DIP segment length
        private const val BOX_WIDTH_MULTIPLIER = 2.5f
        private const val BOX_HEIGHT_MULTIPLIER = 1.2f
        
        // MediaPipe hand landmark indices
        private const val WRIST = 0
        private const val INDEX_TIP = 8
        private const val INDEX_DIP = 7
        private const val INDEX_PIP = 6
        private const val INDEX_MCP = 5
        
        private const val MIDDLE_TIP = 12
        private const val MIDDLE_DIP = 11
        private const val MIDDLE_PIP = 10
        private const val MIDDLE_MCP = 9
        
        private const val RING_TIP = 16
        private const val RING_DIP = 15
        private const val RING_PIP = 14
        private const val RING_MCP = 13
        
        private const val LITTLE_TIP = 20
        private const val LITTLE_DIP = 19
        private const val LITTLE_PIP = 18
        private const val LITTLE_MCP = 17
    }

    /**
     * Null when model loading failed in init or after close; analyze then closes every frame
     * without calling onResult.
     */
    private var handLandmarker: HandLandmarker? = null
    
    // Frames arriving while one is still being processed are dropped
    private var isProcessing = false
    /**
     * Counts only frames that reach processing, and is used just to throttle log output.
     */
    private var frameCount = 0
    
    init {
        try {
            // Build HandLandmarker options
            val baseOptions = BaseOptions.builder()
                .setModelAssetPath("hand_landmarker.task")
                .build()
            
            // At most one hand is tracked, so landmarks()[0] in analyze is the only hand; the 0.2
            // confidence thresholds let weak detections through.
            val options = HandLandmarker.HandLandmarkerOptions.builder()
                .setBaseOptions(baseOptions)
                .setNumHands(1)
                .setMinHandDetectionConfidence(0.2f)
                .setMinHandPresenceConfidence(0.2f)
                .setMinTrackingConfidence(0.2f)
                .build()
            
            handLandmarker = HandLandmarker.createFromOptions(context, options)
            Log.d(TAG, "HandLandmarker initialized for dynamic fingertip detection")
        } catch (e: Exception) {
            // The exception is logged and swallowed, so construction still succeeds, leaving
            // handLandmarker null.
            Log.e(TAG, "Failed to initialize HandLandmarker: ${e.message}", e)
        }
    }

    /**
     * Nulls the landmarker after closing it so later analyze calls drop frames instead of using a
     * closed detector.
     */
    fun close() {
        handLandmarker?.close()
        handLandmarker = null
        Log.d(TAG, "FourFingerAnalyzer closed")
    }

    override fun analyze(imageProxy: ImageProxy) {
        if (isProcessing || handLandmarker == null) {
            imageProxy.close()
            return
        }

        // Set before any work and reset in finally, so even a frame that throws frees the analyzer
        // for the next one.
        isProcessing = true
        frameCount++
        
        try {
            val bitmap = imageProxyToBitmap(imageProxy)
            if (bitmap != null) {
                // Apply rotation to bitmap for correct MediaPipe processing
                val rotationDegrees = imageProxy.imageInfo.rotationDegrees
                // Detection runs on the upright bitmap, so landmark coordinates are relative to
                // the rotated image, and that same rotated bitmap is what the result carries.
                val correctedBitmap = correctBitmapOrientation(bitmap, rotationDegrees)
                
                // Run MediaPipe HandLandmarker detection
                val mpImage = BitmapImageBuilder(correctedBitmap).build()
                val detectionResult = handLandmarker?.detect(mpImage)

                // An empty landmarks list means no hand was found; the safe call above yields null
                // only when handLandmarker is null.
                if (detectionResult != null && detectionResult.landmarks().isNotEmpty()) {
                    val landmarks = detectionResult.landmarks()[0]
                    val fingertips = detectFingertips(landmarks)
                    
                    // Logs only every 15th processed frame that has a hand.
                    if (frameCount % 15 == 0) {
                        Log.d(TAG, "Detected ${fingertips.detectedCount}/4 fingertips")
                    }
                    
                    onResult(
                        FourFingerAnalysisResult(
                            handDetected = true,
                            detectedFingertips = fingertips,
                            bitmap = correctedBitmap,
                            landmarkerResult = detectionResult
                        )
                    )
                } else {
                    if (frameCount % 30 == 0) {
                        Log.d(TAG, "No hand detected in frame #$frameCount")
                    }
                    // With no hand, the rotated bitmap is still passed along, unlike the
                    // null-bitmap and exception paths.
                    onResult(createEmptyResult(correctedBitmap))
                }
            } else {
                onResult(createEmptyResult(null))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Analysis error: ${e.message}", e)
            // Any failure in conversion, rotation or detection reports an empty result with no
            // bitmap rather than dropping the frame silently.
            onResult(createEmptyResult(null))
        } finally {
            // Runs on every outcome; CameraX delivers the next frame only after this ImageProxy is
            // closed.
            isProcessing = false
            imageProxy.close()
        }
    }
    
    /**
     * Builds the no-hand result: handDetected false, a default DetectedFingertips and no
     * landmarker result, with the bitmap passed through as given.
     */
    private fun createEmptyResult(bitmap: Bitmap?): FourFingerAnalysisResult {
        return FourFingerAnalysisResult(
            handDetected = false,
            detectedFingertips = DetectedFingertips(),
            bitmap = bitmap,
            landmarkerResult = null
        )
    }
    
    /**
     * Detect fingertip boxes using hand landmarks
     */
    private fun detectFingertips(landmarks: List<NormalizedLandmark>): DetectedFingertips {
        // Each finger is judged and boxed independently, so any subset of the four can be
        // detected; landmarks must hold at least 21 points, as MediaPipe hand results do.
        val wrist = landmarks[WRIST]
        
        // Define finger extension states
        val indexExtended = isFingerExtended(landmarks, INDEX_TIP, INDEX_PIP, INDEX_MCP, wrist)
        val middleExtended = isFingerExtended(landmarks, MIDDLE_TIP, MIDDLE_PIP, MIDDLE_MCP, wrist)
        val ringExtended = isFingerExtended(landmarks, RING_TIP, RING_PIP, RING_MCP, wrist)
        val littleExtended = isFingerExtended(landmarks, LITTLE_TIP, LITTLE_PIP, LITTLE_MCP, wrist)

        // Create fingertip boxes for extended fingers
        val indexBox = createFingertipBox(landmarks, INDEX_TIP, INDEX_DIP, "Index", indexExtended)
        val middleBox = createFingertipBox(landmarks, MIDDLE_TIP, MIDDLE_DIP, "Middle", middleExtended)
        val ringBox = createFingertipBox(landmarks, RING_TIP, RING_DIP, "Ring", ringExtended)
        val littleBox = createFingertipBox(landmarks, LITTLE_TIP, LITTLE_DIP, "Little", littleExtended)
        
        return DetectedFingertips(
            index = indexBox,
            middle = middleBox,
            ring = ringBox,
            little = littleBox
        )
    }

    
    /**
     * Check if a finger is extended based on geometric positions
     */
    private fun isFingerExtended(
        landmarks: List<NormalizedLandmark>,
        tipIndex: Int,
        pipIndex: Int,
        mcpIndex: Int,
        wrist: NormalizedLandmark
    ): Boolean {
        val tip = landmarks[tipIndex]
        val pip = landmarks[pipIndex]
        val mcp = landmarks[mcpIndex]
        
        val tipToWrist = distance(wrist.x(), wrist.y(), tip.x(), tip.y())
        val pipToWrist = distance(wrist.x(), wrist.y(), pip.x(), pip.y())
        // Example: MCP 0.20, PIP 0.30 and tip 0.29 from the wrist give 0.29 > 0.285 and 0.30 >
        // 0.18, so a tip pulled slightly back still counts as extended, while a curled tip at 0.25
        // fails.
        val mcpToWrist = distance(wrist.x(), wrist.y(), mcp.x(), mcp.y())
        
        // Each joint must lie farther from the wrist than the one before it, with some tolerance
        return tipToWrist > pipToWrist * 0.95f && pipToWrist > mcpToWrist * 0.90f
    }
    
    
    /**
     * Create fingertip box for a specific finger
     */
    private fun createFingertipBox(
        landmarks: List<NormalizedLandmark>,
        tipIndex: Int,
        dipIndex: Int,
        name: String,
        isExtended: Boolean
    ): DetectedFingertip {
        // A finger that is not extended gets a zero-sized box with isDetected false, and no
        // landmarks are read for it.
        if (!isExtended) {
            return DetectedFingertip(
                name = name,
                centerX = 0f,
                centerY = 0f,
                width = 0f,
                height = 0f,
                isDetected = false
            )
        }
        
        val tip = landmarks[tipIndex]
        val dip = landmarks[dipIndex]
        
        val tipX = tip.x()
        val tipY = tip.y()
        val dipX = dip.x()
        val dipY = dip.y()
        
        // Using the tip-to-DIP length makes the box scale with the finger's apparent size, so a
        // hand nearer the camera gets larger boxes.
        val segmentLength = distance(tipX, tipY, dipX, dipY)
        
        // Box dimensions based on the tip-to-DIP segment length
        val boxWidth = segmentLength * BOX_WIDTH_MULTIPLIER
        val boxHeight = segmentLength * BOX_HEIGHT_MULTIPLIER
        
        // Center sits near the tip, shifted slightly towards the DIP joint
        val centerX = tipX * 0.90f + dipX * 0.10f
        // Example: a tip at (0.50, 0.30) and a DIP at (0.50, 0.35) give a center of (0.50, 0.305)
        // and, with a 0.05 segment, a 0.125 by 0.06 box.
        val centerY = tipY * 0.90f + dipY * 0.10f
        
        // Absolute screen limits
        val finalWidth = boxWidth.coerceAtMost(0.30f)
        // Width is capped once the segment exceeds 0.12 and height once it exceeds about 0.083, so
        // on large hands the box stops keeping its proportions.
        val finalHeight = boxHeight.coerceAtMost(0.10f)
        
        // Ensure box stays within the view
        val clampedX = centerX.coerceIn(finalWidth / 2f, 1f - finalWidth / 2f)
        // Moves the center so the box's edges stay within 0 to 1; a tip at x 0.02 with a
        // 0.125-wide box moves to 0.0625. Because the caps keep each half-size at most 0.15, the
        // coerceIn bounds never cross.
        val clampedY = centerY.coerceIn(finalHeight / 2f, 1f - finalHeight / 2f)
        
        return DetectedFingertip(
            name = name,
            centerX = clampedX,
            centerY = clampedY,
            width = finalWidth,
            height = finalHeight,
            isDetected = true
        )
    }
    
    private fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Float {
        val dx = x2 - x1
        val dy = y2 - y1
        return sqrt(dx * dx + dy * dy)
    }
}

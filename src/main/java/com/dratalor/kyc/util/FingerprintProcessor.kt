/*
 * Scores a camera frame for how well a finger is photographed and crops the finger area.
 * analyzeFrame samples a target rectangle for skin-coloured pixels in analyzeSkinRegion, which
 * returns a bounding box plus coverage and brightness scores. If that box passes the size,
 * skin-share and aspect checks, focus is measured with a Laplacian over the box and centering is
 * measured against the target's centre. The four scores are blended into a weighted quality score
 * that also picks a guidance message. prepareForUpload runs the same analysis on a whole frame and
 * returns a scaled crop, or a copy of the frame when no crop is made.
 */
package com.dratalor.kyc.util

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.util.Log
import kotlin.math.abs

/**
 * Analyses camera frames for fingerprint photo quality
 * and crops the detected finger region.
 */
object FingerprintProcessor {
    
    private const val TAG = "FingerprintProcessor"
    
    private const val MIN_SKIN_PERCENT = 25f
    private const val MIN_ASPECT_RATIO = 0.5f
    private const val MAX_ASPECT_RATIO = 2.5f
    
    /**
     * Every score lies in 0..1. When fingerDetected is false, all scores are zero and the region
     * and crop are null. croppedImage can still be null when a finger is detected, because
     * cropFingerRegion returns null for small crops.
     */
    data class AnalysisResult(
        val fingerDetected: Boolean,
        val qualityScore: Float,        // 0.0 - 1.0 overall score
        val focusScore: Float,          // 0.0 - 1.0 sharpness  
        val centeringScore: Float,      // 0.0 - 1.0 centered in frame
        val coverageScore: Float,       // 0.0 - 1.0 finger coverage
        val brightnessScore: Float,     // 0.0 - 1.0 lighting quality
        val fingerRegion: Rect?,        // detected finger bounding box
        val croppedImage: Bitmap?,      // cropped finger image for display
        val guidanceMessage: String     // user guidance
    )
    
    /**
     * region is the bounding box of skin-like samples in bitmap coordinates. Rejected cases carry
     * an empty Rect and a coverage of 0 but keep the real brightness score.
     */
    private data class SkinAnalysis(
        val isFingerLike: Boolean,
        val region: Rect,
        val skinPercent: Float,
        val coverageScore: Float,
        val brightnessScore: Float
    )
    
    /**
     * Analyze a frame for fingerprint quality
     */
    fun analyzeFrame(bitmap: Bitmap, targetRect: Rect? = null): AnalysisResult {
        /**
         * Any exception ends in the same not-detected result as a failed skin check, so a caller
         * cannot tell an error from an empty frame except through the log.
         */
        try {
            // With no target given, integer division picks the middle half on each axis. For
            // example, a 640x480 frame gives the target (160,120)-(480,360).
            val imgWidth = bitmap.width
            val imgHeight = bitmap.height
            
            // Calculate target rect if not provided (center 50% of frame)
            val target = targetRect ?: Rect(
                imgWidth / 4, imgHeight / 4,
                imgWidth * 3 / 4, imgHeight * 3 / 4
            )
            
            // Scan for skin regions
            val skinAnalysis = analyzeSkinRegion(bitmap, target)
            
            // A rejected frame skips the focus, centering and crop work entirely.
            if (!skinAnalysis.isFingerLike) {
                return AnalysisResult(
                    fingerDetected = false,
                    qualityScore = 0f,
                    focusScore = 0f,
                    centeringScore = 0f,
                    coverageScore = 0f,
                    brightnessScore = 0f,
                    fingerRegion = null,
                    croppedImage = null,
                    guidanceMessage = "Position your finger in the frame"
                )
            }
            
            // The region is in bitmap coordinates and is shared by the focus, centering and crop
            // steps.
            val region = skinAnalysis.region
            
            // Calculate focus score using edge detection
            val focusScore = calculateFocusScoreFast(bitmap, region)
            
            // Calculate centering score
            val centeringScore = calculateCenteringScore(region, target)
            
            // Get coverage and brightness from skin analysis
            val coverageScore = skinAnalysis.coverageScore
            // The weights sum to 1.0, so scores in 0..1 keep the blend in 0..1. For example, focus
            // 0.5, centering 0.8, coverage 0.9 and brightness 0.9 give 0.175+0.2+0.18+0.18 =
            // 0.735.
            val brightnessScore = skinAnalysis.brightnessScore
            
            // Overall quality score
            val qualityScore = (
                focusScore * 0.35f +
                centeringScore * 0.25f +
                coverageScore * 0.20f +
                brightnessScore * 0.20f
            ).coerceIn(0f, 1f)
            
            // Generate guidance message
            val guidance = when {
                // The branches are tested in order, so the first low sub-score decides the
                // message. A focus of 0.3 shows the focus hint even when the brightness is also
                // poor.
                focusScore < 0.4f -> "Hold steady for better focus"
                centeringScore < 0.5f -> "Move finger to center"
                coverageScore < 0.3f -> "Move finger closer"
                brightnessScore < 0.3f -> "Need more light"
                // These lines are reached only when every sub-score cleared its own threshold
                // above. The 0.735 example ends here.
                qualityScore >= 0.6f -> "Perfect! Hold still..."
                qualityScore >= 0.4f -> "Almost there, hold steady"
                else -> "Adjust finger position"
            }
            
            // Crop the finger region for display
            val croppedImage = cropFingerRegion(bitmap, region)
            
            // croppedImage may be null here when the padded crop is smaller than 60x80.
            return AnalysisResult(
                fingerDetected = true,
                qualityScore = qualityScore,
                focusScore = focusScore,
                centeringScore = centeringScore,
                coverageScore = coverageScore,
                brightnessScore = brightnessScore,
                fingerRegion = region,
                croppedImage = croppedImage,
                guidanceMessage = guidance
            )
            
        } catch (e: Exception) {
            // Only the exception message is logged; the stack trace is not.
            Log.e(TAG, "Error analyzing frame: ${e.message}")
            return AnalysisResult(
                fingerDetected = false,
                qualityScore = 0f,
                focusScore = 0f,
                centeringScore = 0f,
                coverageScore = 0f,
                brightnessScore = 0f,
                fingerRegion = null,
                croppedImage = null,
                guidanceMessage = "Position your finger in the frame"
            )
        }
    }
    
    /**
     * Analyze skin regions in the frame
     */
    private fun analyzeSkinRegion(bitmap: Bitmap, targetRect: Rect): SkinAnalysis {
        // The scan loops clip the target's right and bottom edges to these dimensions.
        val imgWidth = bitmap.width
        val imgHeight = bitmap.height
        
        // Sample less densely for speed
        val step = 4
        
        // totalSamples counts every sampled point of the clipped target. With a step of 4, a
        // 320x240 target gives 80*60 = 4800 samples.
        var skinCount = 0
        var totalSamples = 0
        var totalBrightness = 0L
        
        // The box starts inverted, with each minimum at the far edge, so the first skin sample
        // sets it. If no skin is found, the width is left-right, which is negative and fails the
        // size check.
        var minX = targetRect.right
        var minY = targetRect.bottom
        var maxX = targetRect.left
        var maxY = targetRect.top
        
        // One array is reused for every pixel's HSV conversion.
        val hsv = FloatArray(3)
        
        for (y in targetRect.top until minOf(targetRect.bottom, imgHeight) step step) {
            for (x in targetRect.left until minOf(targetRect.right, imgWidth) step step) {
                totalSamples++
                
                val pixel = bitmap.getPixel(x, y)
                val r = Color.red(pixel)
                val g = Color.green(pixel)
                val b = Color.blue(pixel)
                
                // An unweighted integer mean in 0..255, matching getGray.
                val brightness = (r + g + b) / 3
                totalBrightness += brightness
                
                // colorToHSV writes the hue in degrees 0..360, and the saturation and value in
                // 0..1.
                Color.colorToHSV(pixel, hsv)
                val h = hsv[0]
                val s = hsv[1]
                val v = hsv[2]
                
                // Simplified skin detection
                // Method 1: HSV based
                val isSkinHSV = ((h in 0f..50f) || (h in 340f..360f)) && 
                               s in 0.08f..0.75f && v in 0.15f..0.95f
                
                // Method 2: RGB based (simpler)
                val isSkinRGB = r > 80 && g > 50 && b > 30 && 
                               r > g && g > b * 0.8f &&
                               (r - g) < r * 0.4f &&
                               r.toFloat() / (g + 1) < 1.8f
                
                // A sample counts as skin when either the HSV test or the RGB test accepts it.
                if (isSkinHSV || isSkinRGB) {
                    skinCount++
                    minX = minOf(minX, x)
                    minY = minOf(minY, y)
                    maxX = maxOf(maxX, x)
                    maxY = maxOf(maxY, y)
                }
            }
        }
        
        // A percentage in 0..100. It is 0 when the clipped target yields no samples.
        val skinPercent = if (totalSamples > 0) (skinCount.toFloat() / totalSamples) * 100f else 0f
        // The Long division truncates before conversion, so the average is a whole number. With no
        // samples, the fallback of 128 lands in the 0.9 band.
        val avgBrightness = if (totalSamples > 0) (totalBrightness / totalSamples).toFloat() else 128f
        
        Log.d(TAG, "Skin analysis: skinPercent=$skinPercent%, samples=$totalSamples, skinCount=$skinCount")
        
        // Brightness score
        val brightnessScore = when {
            // Because the average is whole, 69 scores 0.5, 70 to 200 score 0.9, 201 to 229 score
            // 0.6, and 230 or above scores 0.3.
            avgBrightness < 40 -> 0.2f  // too dark
            avgBrightness < 70 -> 0.5f  // dim
            avgBrightness in 70f..200f -> 0.9f  // good
            avgBrightness < 230 -> 0.6f  // bright
            else -> 0.3f  // too bright
        }
        
        // The extent is measured between sample positions, so it is a multiple of 4. A single skin
        // sample gives 0.
        val regionWidth = maxX - minX
        val regionHeight = maxY - minY
        
        // Minimum region size requirements
        val minRegionSize = 30
        // Since both extents are multiples of 4, passing needs skin samples at least 32 px apart
        // on each axis.
        if (regionWidth < minRegionSize || regionHeight < minRegionSize) {
            Log.d(TAG, "Region too small: ${regionWidth}x${regionHeight}")
            return SkinAnalysis(false, Rect(), 0f, 0f, brightnessScore)
        }
        
        // Require good skin presence (at least 15% of sampled area)
        val minSkinPercent = 15f
        // skinPercent counts skin samples against all samples, not against the box area.
        if (skinPercent < minSkinPercent) {
            Log.d(TAG, "Not enough skin: $skinPercent% < $minSkinPercent%")
            return SkinAnalysis(false, Rect(), skinPercent, 0f, brightnessScore)
        }
        
        // Check aspect ratio (longer side over shorter side)
        val aspectRatio = if (regionWidth > regionHeight) {
            // Both sides are at least 30 by now, so neither division can be by zero. For example,
            // a 40x200 box gives exactly 5.0 and passes, while 40x204 gives 5.1 and is rejected.
            regionWidth.toFloat() / regionHeight.toFloat()
        } else {
            regionHeight.toFloat() / regionWidth.toFloat()
        }
        
        // Reject only extreme aspect ratios (above 5.0)
        if (aspectRatio > 5f) {
            Log.d(TAG, "Extreme aspect ratio: $aspectRatio")
            return SkinAnalysis(false, Rect(), skinPercent, 0f, brightnessScore)
        }
        
        // Calculate coverage - how much of target area is skin
        val targetArea = targetRect.width() * targetRect.height()
        val fingerArea = regionWidth * regionHeight
        // Coverage compares the bounding box area, not the skin count, with the target area. For
        // example, a 160x160 box in a 320x240 target gives 25600/76800 = 0.33, which scores 0.9.
        val coverage = fingerArea.toFloat() / targetArea.coerceAtLeast(1)
        
        // Coverage score
        val coverageScore = when {
            // Bands: below 0.1 scores 0.3, below 0.25 scores 0.6, 0.25 to 0.7 scores 0.9, and
            // above 0.7 scores 0.7.
            coverage < 0.1f -> 0.3f   // too small
            coverage < 0.25f -> 0.6f  // getting there
            coverage in 0.25f..0.7f -> 0.9f  // perfect size
            else -> 0.7f  // too big
        }
        
        Log.d(TAG, "Finger detected: region=${regionWidth}x${regionHeight}, coverage=$coverage")
        
        // The right and bottom edges are the last skin sample coordinates themselves.
        return SkinAnalysis(
            isFingerLike = true,
            region = Rect(minX, minY, maxX, maxY),
            skinPercent = skinPercent,
            coverageScore = coverageScore,
            brightnessScore = brightnessScore
        )
    }
    
    /**
     * Fast focus score calculation using Laplacian variance
     */
    private fun calculateFocusScoreFast(bitmap: Bitmap, region: Rect): Float {
        // The result is the mean squared Laplacian of gray values over a 3-pixel grid, mapped into
        // 0..1.
        val step = 3  // Sample every 3rd pixel for speed
        var variance = 0.0
        var count = 0
        
        try {
            // The 2-pixel inset keeps the ±1 neighbours inside the region. A region under 5 px on
            // an axis yields no samples.
            for (y in (region.top + 2) until (region.bottom - 2) step step) {
                for (x in (region.left + 2) until (region.right - 2) step step) {
                    // Get center pixel
                    val center = getGray(bitmap.getPixel(x, y))
                    
                    // Laplacian kernel [0,-1,0; -1,4,-1; 0,-1,0]
                    val laplacian = 4 * center -
                        getGray(bitmap.getPixel(x - 1, y)) -
                        getGray(bitmap.getPixel(x + 1, y)) -
                        getGray(bitmap.getPixel(x, y - 1)) -
                        getGray(bitmap.getPixel(x, y + 1))
                    
                    // Squares are accumulated without subtracting a mean, so dividing by count
                    // gives a mean square.
                    variance += laplacian * laplacian
                    count++
                }
            }
            
            // A neutral 0.5 is returned when nothing was sampled.
            if (count == 0) return 0.5f
            
            // Normalize
            val normalizedVariance = variance / count
            // A mean square of 800 or more scores 1. For example, 400 scores 0.5.
            val score = (normalizedVariance / 800.0).coerceIn(0.0, 1.0)
            return score.toFloat()
            
        } catch (e: Exception) {
            // Any failure, such as an out-of-range getPixel, also yields the neutral 0.5.
            return 0.5f // Default to moderate focus on error
        }
    }
    
    /**
     * An unweighted mean of R, G and B, in 0..255.
     */
    private fun getGray(pixel: Int): Int {
        return (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3
    }
    
    /**
     * Calculate how centered the finger is in the target area
     */
    private fun calculateCenteringScore(fingerRegion: Rect, targetRect: Rect): Float {
        // Each axis scores 1 minus the centre offset over the target's half-size, clamped. The two
        // axis scores are then multiplied.
        val fingerCenterX = fingerRegion.centerX()
        val fingerCenterY = fingerRegion.centerY()
        
        val targetCenterX = targetRect.centerX()
        val targetCenterY = targetRect.centerY()
        
        val distanceX = abs(fingerCenterX - targetCenterX).toFloat()
        val distanceY = abs(fingerCenterY - targetCenterY).toFloat()
        
        val maxDistanceX = targetRect.width() / 2f
        val maxDistanceY = targetRect.height() / 2f
        
        // For example, in a 320-wide target, an 80 px horizontal offset gives 1-80/160 = 0.5. That
        // is not below 0.5, so it does not trigger the centering hint.
        val scoreX = 1f - (distanceX / maxDistanceX).coerceIn(0f, 1f)
        val scoreY = 1f - (distanceY / maxDistanceY).coerceIn(0f, 1f)
        
        // The product reaches 0 if either axis is at or beyond the target's edge.
        return scoreX * scoreY
    }
    
    /**
     * Crop the finger region from the bitmap with padding
     */
    private fun cropFingerRegion(bitmap: Bitmap, region: Rect): Bitmap? {
        try {
            // A 15 px margin is added on each side and then clamped to the bitmap bounds.
            val padding = 15
            val cropLeft = maxOf(0, region.left - padding)
            val cropTop = maxOf(0, region.top - padding)
            val cropRight = minOf(bitmap.width, region.right + padding)
            val cropBottom = minOf(bitmap.height, region.bottom + padding)
            
            val cropWidth = cropRight - cropLeft
            val cropHeight = cropBottom - cropTop
            
            // For example, a 30x30 region padded to 60x60 fails the 80 px height minimum and gives
            // no crop.
            if (cropWidth < 60 || cropHeight < 80) {
                return null
            }
            
            // The crop is a new bitmap taken from the source subset. Any exception here becomes
            // null.
            return Bitmap.createBitmap(bitmap, cropLeft, cropTop, cropWidth, cropHeight)
        } catch (e: Exception) {
            return null
        }
    }
    
    /**
     * Return an ARGB_8888 copy of the image for display, or the original on failure
     */
    fun enhanceForDisplay(bitmap: Bitmap): Bitmap {
        // The copy is immutable. If an exception is thrown, the caller receives the same bitmap
        // instance it passed in.
        return try {
            bitmap.copy(Bitmap.Config.ARGB_8888, false)
        } catch (e: Exception) {
            Log.e(TAG, "Enhancement failed: ${e.message}")
            bitmap
        }
    }
    
    /**
     * Prepare final bitmap for upload - returns the scaled finger crop when one is found
     */
    fun prepareForUpload(bitmap: Bitmap): Bitmap {
        // The analysis runs with the default middle-half target, since no target can be passed in
        // here.
        val result = analyzeFrame(bitmap)
        
        return when {
            result.fingerDetected && result.croppedImage != null -> {
                // Return scaled cropped finger
                val targetSize = 400
                // ImageUtils.scaleBitmap is asked for 400x500, because 400*5/4 = 500.
                val resized = ImageUtils.scaleBitmap(
                    result.croppedImage,
                    targetSize,
                    targetSize * 5 / 4
                )
                // Both branches go through enhanceForDisplay, so the upload gets an ARGB_8888 copy
                // when copying succeeds.
                enhanceForDisplay(resized)
            }
            else -> enhanceForDisplay(bitmap)
        }
    }
}

/*
 * Checks FingerprintProcessor on drawn frames, one with a skin-coloured finger band and one all
 * dark, and checks that the capture overlays compose together. analyzeFrame reports detection, a
 * quality score, a crop and guidance. prepareForUpload shortens the frame when a finger is found
 * and returns it whole otherwise.
 */
package com.dratalor.kyc.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.dratalor.kyc.TestImages
import com.dratalor.kyc.ui.components.FaceGuideOverlay
import com.dratalor.kyc.ui.components.FingerprintCaptureOverlay
import com.dratalor.kyc.ui.components.FingerprintGuide
import com.dratalor.kyc.ui.components.HandSilhouette
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FingerprintProcessorTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * The frame is 400 x 600 and near-black, with an optional 100 px skin band from x 150 to 250
     * running the full height.
     */
    private fun frame(withFinger: Boolean): Bitmap {
        val bitmap = Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).apply { drawColor(Color.rgb(15, 15, 20)) }
        if (withFinger) canvas.drawRect(150f, 0f, 250f, 600f, Paint().apply { color = TestImages.SKIN })
        return bitmap
    }

    @Test
    fun aFingerBandIsFoundRatedAndCropped() {
        val result = FingerprintProcessor.analyzeFrame(frame(withFinger = true))
        assertTrue(result.fingerDetected)
        assertTrue(result.qualityScore > 0f)
        assertNotNull(result.croppedImage)
        // Any guidance other than the no-finger text shows the band was taken for a finger.
        assertTrue(result.guidanceMessage != "Position your finger in the frame")

        val upload = FingerprintProcessor.prepareForUpload(frame(withFinger = true))
        // With a finger the upload is 400 x 500, shorter than the 600 px frame.
        assertEquals(400 to 500, upload.width to upload.height)
    }

    @Test
    fun aDarkFrameHasNoFingerAndUploadsWhole() {
        val result = FingerprintProcessor.analyzeFrame(frame(withFinger = false))
        assertFalse(result.fingerDetected)
        assertEquals("Position your finger in the frame", result.guidanceMessage)

        val upload = FingerprintProcessor.prepareForUpload(frame(withFinger = false))
        // With no finger the frame is uploaded at its full 400 x 600.
        assertEquals(400 to 600, upload.width to upload.height)
    }

    @Test
    fun theOverlaysRender() {
        compose.setContent {
            Box {
                FaceGuideOverlay()
                FingerprintGuide()
                HandSilhouette(fingerCount = 3)
                FingerprintCaptureOverlay(qualityScore = 0.7f, fingerDetected = true, guidanceMessage = "Hold still")
            }
        }
        // Only the capture overlay's guidance text is checked; the other overlays pass if
        // composing them throws nothing.
        compose.onNodeWithText("Hold still").assertIsDisplayed()
    }
}

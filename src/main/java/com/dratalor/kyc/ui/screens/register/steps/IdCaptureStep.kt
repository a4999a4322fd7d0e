/*
 * Two-phase capture of an ID document with the back camera. hasFrontImage switches the message,
 * its colour, the button text and which callback gets the frame; hasBackImage turns capturing off
 * once both sides exist.
 */
package com.dratalor.kyc.ui.screens.register.steps

import android.graphics.Bitmap
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.dratalor.kyc.ui.components.CameraFrameCapture
import com.dratalor.kyc.ui.theme.success

/**
 * ID document capture with the back camera: the front side first, then the back side
 */
@Composable
fun IdCaptureStep(
    hasFrontImage: Boolean,
    hasBackImage: Boolean,
    onCaptureFront: (Bitmap) -> Unit,
    onCaptureBack: (Bitmap) -> Unit,
    isLoading: Boolean
) {
    // hasFrontImage false sends the frame to onCaptureFront; true shows the green "captured"
    // message and sends it to onCaptureBack. Once hasBackImage is true the capture is disabled
    // whatever the front flag says.
    CameraFrameCapture(
        useFrontCamera = false,
        message = if (hasFrontImage) "Front side captured ✓ Now the back side" else "Align the front of your ID in the frame",
        messageColor = if (hasFrontImage) success else MaterialTheme.colorScheme.onSurface,
        buttonText = if (hasFrontImage) "Capture Back" else "Capture Front",
        icon = Icons.Default.CameraAlt,
        onCapture = if (hasFrontImage) onCaptureBack else onCaptureFront,
        isLoading = isLoading,
        enabled = !hasBackImage
    )
}

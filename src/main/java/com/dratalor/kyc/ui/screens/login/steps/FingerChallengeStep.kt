/*
 * Camera step for the finger challenge: it asks for requiredFingers fingers, overlays a hand
 * silhouette with that count, and hands the captured frame to onVerify.
 */
package com.dratalor.kyc.ui.screens.login.steps

import android.graphics.Bitmap
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PanTool
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dratalor.kyc.ui.components.CameraFrameCapture
import com.dratalor.kyc.ui.components.HandSilhouette

/**
 * Finger challenge: shows how many fingers to hold up and sends the captured frame to onVerify
 */
@Composable
fun FingerChallengeStep(
    requiredFingers: Int,
    onVerify: (Bitmap) -> Unit,
    isLoading: Boolean
) {
    // The front camera is used, and onVerify is passed through unchanged as the capture callback,
    // so verifying and any loading state stay with the caller.
    CameraFrameCapture(
        useFrontCamera = true,
        message = "Show $requiredFingers finger(s) to the camera",
        buttonText = "Capture",
        icon = Icons.Default.PanTool,
        onCapture = onVerify,
        isLoading = isLoading
    ) {
        // The trailing content runs in a Box scope, which is why align is available to centre the
        // silhouette over the preview.
        HandSilhouette(fingerCount = requiredFingers, modifier = Modifier.align(Alignment.Center))
    }
}

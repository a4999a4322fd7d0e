package com.dratalor.kyc.ui.screens.register.steps

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dratalor.kyc.ui.components.CameraFrameCapture
import com.dratalor.kyc.ui.components.KycButton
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
    var lastFrame by remember { mutableStateOf<Bitmap?>(null) }

    Box(modifier = Modifier.fillMaxSize()) {
        CameraFrameCapture(
            useFrontCamera = false,
            onFrame = { lastFrame = it },
            modifier = Modifier.fillMaxSize()
        )

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.95f))
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = if (hasFrontImage) "Front side captured ✓ Now the back side" else "Align the front of your ID in the frame",
                color = if (hasFrontImage) success else MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium
            )
            KycButton(
                text = if (hasFrontImage) "Capture Back" else "Capture Front",
                onClick = {
                    lastFrame?.let { frame -> if (hasFrontImage) onCaptureBack(frame) else onCaptureFront(frame) }
                },
                enabled = lastFrame != null && !hasBackImage,
                isLoading = isLoading,
                icon = Icons.Default.CameraAlt
            )
        }
    }
}

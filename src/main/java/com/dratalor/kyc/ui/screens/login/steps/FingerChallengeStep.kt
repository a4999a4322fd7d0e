package com.dratalor.kyc.ui.screens.login.steps

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PanTool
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
import com.dratalor.kyc.ui.components.HandSilhouette
import com.dratalor.kyc.ui.components.KycButton

/**
 * Finger challenge: shows how many fingers to hold up and sends the captured frame to onVerify
 */
@Composable
fun FingerChallengeStep(
    requiredFingers: Int,
    onVerify: (Bitmap) -> Unit,
    isLoading: Boolean
) {
    var lastFrame by remember { mutableStateOf<Bitmap?>(null) }

    Box(modifier = Modifier.fillMaxSize()) {
        CameraFrameCapture(
            useFrontCamera = true,
            onFrame = { lastFrame = it },
            modifier = Modifier.fillMaxSize()
        )

        HandSilhouette(
            fingerCount = requiredFingers,
            modifier = Modifier.align(Alignment.Center)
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
                text = "Show $requiredFingers finger(s) to the camera",
                style = MaterialTheme.typography.titleMedium
            )
            KycButton(
                text = "Capture",
                onClick = { lastFrame?.let(onVerify) },
                enabled = lastFrame != null,
                isLoading = isLoading,
                icon = Icons.Default.PanTool
            )
        }
    }
}

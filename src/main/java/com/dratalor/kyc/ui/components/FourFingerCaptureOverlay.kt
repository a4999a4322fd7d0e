/*
 * Draws the live four-finger guide over the camera preview. Each detected fingertip gets one
 * rounded outline, scaled from normalized coordinates to the canvas size, and a status label sits
 * at the top. Outlines use the success colour while detectedFingertips.allDetected is true or
 * capture is under way, and are white otherwise.
 */
package com.dratalor.kyc.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.dratalor.kyc.ui.theme.success

/**
 * Draws a box around each detected fingertip (normalized frame coordinates) and the status text
 */
@Composable
fun FourFingerCaptureOverlay(
    modifier: Modifier = Modifier,
    detectedFingertips: DetectedFingertips,
    isCapturing: Boolean,
    statusMessage: String
) {
    Box(modifier = modifier) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // One colour is chosen per draw for all boxes, so either every outline is highlighted
            // or none is.
            val color = if (isCapturing || detectedFingertips.allDetected) success else Color.White
            // Tips whose isDetected is false are skipped, so a missing finger draws nothing.
            detectedFingertips.toList().filter { it.isDetected }.forEach { tip ->
                val box = tip.toRectF()
                // Normalized values are multiplied by the canvas size, which treats the canvas as
                // covering the whole analysed frame. For example, left 0.25 on a 1080-pixel-wide
                // canvas gives x 270.
                drawRoundRect(
                    color = color,
                    topLeft = Offset(box.left * size.width, box.top * size.height),
                    size = Size(box.width() * size.width, box.height() * size.height),
                    cornerRadius = CornerRadius(12f),
                    style = Stroke(width = 4f)
                )
            }
        }
        // Placed after the canvas in the Box, so the label is drawn above the boxes.
        Text(
            text = statusMessage,
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 16.dp)
                .background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
                .padding(horizontal = 16.dp, vertical = 8.dp)
        )
    }
}

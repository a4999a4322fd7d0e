/*
 * Draws a full-screen face-positioning guide: a tint with a clear oval hole outlined in
 * guideColor, so content beneath the canvas shows only through the oval.
 */
package com.dratalor.kyc.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer

@Composable
fun FaceGuideOverlay(
    modifier: Modifier = Modifier,
    guideColor: Color = Color.White,
    overlayColor: Color = Color.Black.copy(alpha = 0.35f),
    strokeWidth: Float = 4f,
    verticalBias: Float = 0.42f
) {
    // The sub-1 alpha forces an offscreen layer, so the Clear oval erases only this canvas's tint;
    // the border is drawn after the clear so it is not erased with it.
    Canvas(
        modifier = modifier
            .fillMaxSize()
            .graphicsLayer(alpha = 0.99f) // ensure BlendMode.Clear works
    ) {
        val canvasW = size.width
        val canvasH = size.height

        // Guide oval size relative to width
        val ovalW = canvasW * 0.70f
        // The oval is 35% taller than it is wide: a width of 1000 gives 700 by 945, and a height
        // of 2000 with the default bias puts cy at 840.
        val ovalH = ovalW * 1.35f
        val cx = canvasW / 2f
        val cy = canvasH * verticalBias

        // Dimmed overlay covering the screen
        drawRect(color = overlayColor)

        // "Punch" a transparent oval hole
        drawOval(
            color = Color.Transparent,
            topLeft = Offset(cx - ovalW / 2f, cy - ovalH / 2f),
            size = androidx.compose.ui.geometry.Size(ovalW, ovalH),
            blendMode = BlendMode.Clear
        )

        // Stroke the border of the oval
        drawOval(
            color = guideColor,
            topLeft = Offset(cx - ovalW / 2f, cy - ovalH / 2f),
            size = androidx.compose.ui.geometry.Size(ovalW, ovalH),
            style = Stroke(width = strokeWidth)
        )
    }
}

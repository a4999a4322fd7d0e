/*
 * Draws a full-screen fingerprint-scanning guide centred on the canvas: a tint with a clear
 * circular hole, its outer ring, two fainter concentric rings and five faint arcs. The hole is
 * cleared before any guide strokes are drawn, so the strokes stay visible.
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

/**
 * Fingerprint scanning guide
 * Creates a fingerprint ridge pattern inside a scanner circle
 */
@Composable
fun FingerprintGuide(
    modifier: Modifier = Modifier,
    guideColor: Color = Color.White,
    overlayColor: Color = Color.Black.copy(alpha = 0.35f),
    strokeWidth: Float = 4f
) {
    // An alpha below 1 gives the canvas its own layer, so the Clear circle removes only this tint.
    Canvas(
        modifier = modifier
            .fillMaxSize()
            .graphicsLayer(alpha = 0.99f)
    ) {
        // For a 1080 by 2000 canvas the centre is (540, 1000) and the radius is 270, so the inner
        // rings below have radii 189 and 108.
        val w = size.width
        val h = size.height
        val centerX = w / 2f
        val centerY = h / 2f
        // Guide circle radius: a quarter of the shorter side
        val radius = minOf(w, h) * 0.25f
        
        // Dimmed overlay outside the guide
        drawRect(
            color = overlayColor
        )
        
        // "Punch" inner circle transparent
        drawCircle(
            color = Color.Transparent,
            radius = radius,
            center = Offset(centerX, centerY),
            blendMode = BlendMode.Clear
        )
        
        // Scanner circle ring
        drawCircle(
            color = guideColor,
            radius = radius,
            center = Offset(centerX, centerY),
            style = Stroke(width = strokeWidth)
        )
        
        // Inner guide rings for scanner effect
        drawCircle(
            color = guideColor.copy(alpha = 0.5f),
            radius = radius * 0.7f,
            center = Offset(centerX, centerY),
            style = Stroke(width = 2f)
        )
        
        drawCircle(
            color = guideColor.copy(alpha = 0.3f),
            radius = radius * 0.4f,
            center = Offset(centerX, centerY),
            style = Stroke(width = 1.5f)
        )
        
        // Draw fingerprint ridge pattern (curved arcs)
        val numRidges = 5
        for (i in 1..numRidges) {
            // Ridge radii grow from 0.35 to 0.95 of the radius in steps of 0.15 (94.5 to 256.5 for
            // a radius of 270), so every ridge stays within the cleared circle.
            val ridgeRadius = radius * (0.2f + (i * 0.15f))
            val startAngle = 210f
            // Angles run clockwise from the positive x axis, so an arc from 210 to 330 degrees is
            // centred straight up, across the top of each ridge circle.
            val sweepAngle = 120f
            
            drawArc(
                color = guideColor.copy(alpha = 0.2f),
                startAngle = startAngle,
                sweepAngle = sweepAngle,
                useCenter = false,
                topLeft = Offset(centerX - ridgeRadius, centerY - ridgeRadius),
                size = androidx.compose.ui.geometry.Size(ridgeRadius * 2, ridgeRadius * 2),
                style = Stroke(width = 1f)
            )
        }
    }
}

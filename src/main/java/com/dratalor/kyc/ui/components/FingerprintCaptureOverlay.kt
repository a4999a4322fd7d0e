/*
 * Draws a full-screen fingerprint capture guide on top of a camera preview. It dims the screen,
 * leaves a rounded vertical window clear, and outlines that window with faint ridge arcs and
 * corner brackets. A quality badge and a guidance message sit around the window. All of it reacts
 * to three inputs. `qualityScore` is a 0–1 fraction that sets the colour, the stroke width, the
 * pulse and the progress sweep. `fingerDetected` gates the badge, the progress ring and the
 * auto-capture hint. `isCapturing` only forces the colour to green and hides the hint. The one
 * colour picked at the top feeds the canvas, the badge and the message, so they always change
 * together.
 */
package com.dratalor.kyc.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.EaseInOutSine
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dratalor.kyc.ui.theme.success
import kotlin.math.min

/**
 * Camera overlay for fingerprint capture with auto-capture at 70% quality.
 *
 * Visual feedback:
 * - Green (70-100% or capturing): Auto-capture in progress
 * - Orange (50-69%, finger detected): Medium quality, adjusting
 * - Yellow (<50%, finger detected): Poor quality, guidance needed
 * - White: No finger detected
 */
@Composable
fun FingerprintCaptureOverlay(
    modifier: Modifier = Modifier,
    qualityScore: Float = 0f,
    fingerDetected: Boolean = false,
    guidanceMessage: String = "Position your finger in the frame",
    isCapturing: Boolean = false
) {
    // Guide color by capture state
    val borderColor = when {
        // The branches are checked in order, so capturing wins over any score.
        isCapturing -> success // Green while capturing
        // This branch does not check `fingerDetected`, so a score of 0.8 with no finger is still
        // green.
        qualityScore >= 0.7f -> success // Green for good quality
        // For example, a detected finger at 0.6 is orange. At 0.6999 it is still orange, because
        // only 0.7 and above reaches the previous branch.
        fingerDetected && qualityScore >= 0.5f -> Color(0xFFFFA726) // Orange for medium
        fingerDetected -> Color(0xFFFFEB3B) // Yellow for detected but poor
        else -> Color.White // White when no finger
    }

    // Pulsing animation for auto-capture
    val infiniteTransition = rememberInfiniteTransition(label = "pulse")
    // Alpha swings from 0.6 to 1.0 and back, taking 600 ms each way. It is read only when the
    // score is at least 0.7, so a capture at a lower score gets a steady green border.
    val pulseAlpha by infiniteTransition.animateFloat(
        initialValue = 0.6f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(600, easing = EaseInOutSine),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulseAlpha"
    )

    // Progress arc animation
    val progressAnim = remember { Animatable(0f) }
    // Each new score restarts this effect. The ring then eases from wherever it currently is
    // toward the new score over 300 ms instead of jumping.
    LaunchedEffect(qualityScore) {
        progressAnim.animateTo(qualityScore, animationSpec = tween(300))
    }

    // The layers stack in order: the canvas, then the top badge, then the bottom message column.
    Box(
        modifier = modifier.fillMaxSize()
    ) {
        // Overlay canvas
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer(alpha = 0.99f)
        ) {
            // The canvas's `graphicsLayer` alpha is below 1, so it is drawn into its own offscreen
            // layer. Because of that, the Clear blend below erases only this canvas's dark fill,
            // leaving the camera preview visible through the window.
            val canvasWidth = size.width
            val canvasHeight = size.height

            // Finger guide zone dimensions (rounded rectangle)
            val ovalWidth = min(canvasWidth * 0.55f, 280.dp.toPx())
            // For a 400 px wide canvas, the window width is min(220, 280 dp) = 220 px, so its
            // height is 352 px.
            val ovalHeight = ovalWidth * 1.6f // Vertical orientation for finger
            // With a 220 px width this radius is 66 px. It also sets the length of the brackets'
            // vertical legs.
            val cornerRadius = ovalWidth * 0.3f

            val centerX = canvasWidth / 2f
            // Placing the centre at 42% of the height keeps the window above the message column
            // anchored near the bottom.
            val centerY = canvasHeight * 0.42f // Slightly above center

            val left = centerX - ovalWidth / 2
            // For a 352 px window, `top` is `centerY` minus 176.
            val top = centerY - ovalHeight / 2

            // Dark overlay with transparent sensor area
            drawRect(color = Color.Black.copy(alpha = 0.35f))

            // Clear the sensor zone
            drawRoundRect(
                color = Color.Transparent,
                topLeft = Offset(left, top),
                size = Size(ovalWidth, ovalHeight),
                cornerRadius = CornerRadius(cornerRadius, cornerRadius),
                blendMode = BlendMode.Clear
            )

            // Draw border with animation
            val finalBorderColor = if (qualityScore >= 0.7f) {
                // Pulsing follows the score alone, not `isCapturing` or `fingerDetected`.
                borderColor.copy(alpha = pulseAlpha)
            } else {
                borderColor.copy(alpha = 0.9f)
            }

            // Stroke widths are raw pixels, not dp, so they look thinner on dense screens.
            drawRoundRect(
                color = finalBorderColor,
                topLeft = Offset(left, top),
                size = Size(ovalWidth, ovalHeight),
                cornerRadius = CornerRadius(cornerRadius, cornerRadius),
                style = Stroke(width = if (qualityScore >= 0.7f) 6f else 4f)
            )

            // Fingerprint ridge pattern hint (subtle arcs)
            val ridgeColor = borderColor.copy(alpha = 0.3f)
            val ridgeCount = 6
            // With a height of 352 the spacing is about 41.1 px. The six arcs start at centerY -
            // 88, and the last sits near centerY + 117.
            val ridgeSpacing = (ovalHeight * 0.7f) / ridgeCount
            // The band starts a quarter of the window height above centre and spans 70% of that
            // height.
            val startY = centerY - ovalHeight * 0.25f
            val ridgeWidth = ovalWidth * 0.6f

            for (i in 0 until ridgeCount) {
                val y = startY + i * ridgeSpacing
                // Angles run clockwise from 3 o'clock, so 160° to 220° is a short stroke on the
                // left side of each flat ellipse. Each ellipse is `ridgeSpacing` tall and centred
                // on `y`.
                drawArc(
                    color = ridgeColor,
                    startAngle = 160f,
                    sweepAngle = 60f,
                    useCenter = false,
                    topLeft = Offset(centerX - ridgeWidth / 2, y - ridgeSpacing / 2),
                    size = Size(ridgeWidth, ridgeSpacing),
                    style = Stroke(width = 1.5f)
                )
            }

            // Progress arc around the zone (if finger detected)
            if (fingerDetected && qualityScore > 0) {
                // The ring is a circle, not the window shape. For a 220 px window its diameter is
                // 260 px and it spans `top` − 30 to `top` + 230, so it rises above the window but
                // ends before the window's 352 px bottom.
                val arcRadius = ovalWidth / 2 + 20
                // This uses the animated value, not the raw score, so the sweep lags a new score
                // by up to 300 ms. For example, a settled 0.75 gives 270° clockwise from 12
                // o'clock.
                val sweepAngle = progressAnim.value * 360f

                // Background arc
                drawArc(
                    color = Color.White.copy(alpha = 0.2f),
                    startAngle = -90f,
                    sweepAngle = 360f,
                    useCenter = false,
                    topLeft = Offset(centerX - arcRadius, top - 30),
                    size = Size(arcRadius * 2, arcRadius * 2),
                    style = Stroke(width = 8f, cap = StrokeCap.Round)
                )

                // Progress arc
                drawArc(
                    color = borderColor,
                    startAngle = -90f,
                    sweepAngle = sweepAngle,
                    useCenter = false,
                    topLeft = Offset(centerX - arcRadius, top - 30),
                    size = Size(arcRadius * 2, arcRadius * 2),
                    style = Stroke(width = 8f, cap = StrokeCap.Round)
                )
            }

            // Corner brackets for emphasis
            val bracketLength = 30f
            val bracketWidth = 3f
            // Brackets sit 8 px outside the window edge so they do not overlap the border stroke.
            val offset = 8f

            // Each corner below is two lines. One runs along the side, from the end of the corner
            // curve to the bracket corner; the other runs along the top or bottom edge, for 30 px
            // plus the offset. The bottom pairs mirror the top pairs around the window's lower
            // edge.
            val bracketColor = borderColor.copy(alpha = 0.6f)

            // Top-left bracket
            drawLine(
                color = bracketColor,
                start = Offset(left - offset, top + cornerRadius),
                end = Offset(left - offset, top - offset),
                strokeWidth = bracketWidth
            )
            // This is the horizontal leg of the top-left bracket, 38 px long.
            drawLine(
                color = bracketColor,
                start = Offset(left - offset, top - offset),
                end = Offset(left + bracketLength, top - offset),
                strokeWidth = bracketWidth
            )

            // Top-right bracket
            drawLine(
                color = bracketColor,
                start = Offset(left + ovalWidth + offset, top + cornerRadius),
                end = Offset(left + ovalWidth + offset, top - offset),
                strokeWidth = bracketWidth
            )
            // This leg runs leftward from the outer right edge, mirroring the top-left horizontal
            // leg.
            drawLine(
                color = bracketColor,
                start = Offset(left + ovalWidth + offset, top - offset),
                end = Offset(left + ovalWidth - bracketLength, top - offset),
                strokeWidth = bracketWidth
            )

            // Bottom-left bracket
            drawLine(
                color = bracketColor,
                start = Offset(left - offset, top + ovalHeight - cornerRadius),
                end = Offset(left - offset, top + ovalHeight + offset),
                strokeWidth = bracketWidth
            )
            // This is the bottom edge leg, at `top` + `ovalHeight` + 8.
            drawLine(
                color = bracketColor,
                start = Offset(left - offset, top + ovalHeight + offset),
                end = Offset(left + bracketLength, top + ovalHeight + offset),
                strokeWidth = bracketWidth
            )

            // Bottom-right bracket
            drawLine(
                color = bracketColor,
                start = Offset(left + ovalWidth + offset, top + ovalHeight - cornerRadius),
                end = Offset(left + ovalWidth + offset, top + ovalHeight + offset),
                strokeWidth = bracketWidth
            )
            // This last leg closes the bottom-right bracket, running leftward like the top-right
            // one.
            drawLine(
                color = bracketColor,
                start = Offset(left + ovalWidth + offset, top + ovalHeight + offset),
                end = Offset(left + ovalWidth - bracketLength, top + ovalHeight + offset),
                strokeWidth = bracketWidth
            )
        }

        // Quality indicator (top badge)
        if (fingerDetected) {
            // The badge shows only while a finger is detected. `toInt` truncates, so 0.6999 reads
            // as 69%, which matches the orange colour at that score.
            Column(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 60.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                // Quality percentage
                Text(
                    text = "${(qualityScore * 100).toInt()}%",
                    color = borderColor,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold
                )

                // Quality label
                Text(
                    text = "Quality",
                    color = Color.White.copy(alpha = 0.8f),
                    fontSize = 14.sp
                )
            }
        }

        // Guidance message (bottom area)
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 180.dp)
                .padding(horizontal = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // The message takes the same colour as the border, so the text also signals the
            // quality band.
            Text(
                text = guidanceMessage,
                color = borderColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center
            )

            // Auto-capture indicator
            if (qualityScore >= 0.7f && fingerDetected && !isCapturing) {
                // This hint needs both a detected finger and a score of at least 0.7. It is hidden
                // once `isCapturing` is true, even though the green colour stays.
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "Auto-capturing...",
                    color = success.copy(alpha = 0.9f),
                    fontSize = 14.sp
                )
            }
        }
    }
}

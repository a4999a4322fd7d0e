/*
 * Draws a filled hand outline on a Compose Canvas with one to five raised fingers. The composable
 * converts its Dp size to pixels, derives a scale against a 200-unit design grid, picks a path
 * builder by finger count and fills the returned path. Each builder lays out vertical finger
 * strips whose bottoms sit at y 180 and whose tops are rounded by a quadratic curve, multiplying
 * every coordinate by the same scale so the shape fits the square canvas.
 */
package com.dratalor.kyc.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * HandSilhouette - hand illustration
 * 
 * Draws a simple filled hand shape showing the given number of fingers (1 to 5).
 * Paths are laid out on a 200x200 grid and scaled to [size].
 */
@Composable
fun HandSilhouette(
    fingerCount: Int,
    modifier: Modifier = Modifier,
    size: Dp = 200.dp,
    color: Color = Color.White.copy(alpha = 0.8f)
) {
    Canvas(
        modifier = modifier.size(size)
    ) {
        // Here size is the Dp parameter rather than the DrawScope size, and toPx uses the scope's
        // density; for example 200.dp at density 2 gives 400 px and a scale of 2.
        val scale = size.toPx() / 200f
        
        // Any count outside 1 to 5, including 0 or a negative value, yields an empty Path, so the
        // canvas still takes its size but nothing is drawn.
        val path = when (fingerCount) {
            1 -> createOneFingerPath(scale)
            2 -> createTwoFingerPath(scale)
            3 -> createThreeFingerPath(scale)
            4 -> createFourFingerPath(scale)
            5 -> createFiveFingerPath(scale)
            else -> Path()
        }
        
        // Fill paints the inside of each contour and treats the open finger strips as closed along
        // their bottom edges.
        drawPath(
            path = path,
            color = color,
            style = Fill
        )
    }
}

/**
 * Create simplified one finger hand shape
 */
private fun createOneFingerPath(scale: Float): Path {
    val path = Path()
    
    path.moveTo(90f * scale, 180f * scale)
    path.lineTo(90f * scale, 40f * scale)
    // The control point sits 20 units above the curve ends, so the tip peaks at t = 0.5: 0.25*40 +
    // 0.5*20 + 0.25*40 = 30.
    path.quadraticBezierTo(
        100f * scale, 20f * scale,
        110f * scale, 40f * scale
    )
    path.lineTo(110f * scale, 180f * scale)
    
    // Closing adds the bottom edge from (110,180) back to (90,180); the other builders leave their
    // strips open and rely on Fill to close them.
    path.close()
    
    return path
}

/**
 * Create simplified two finger hand shape
 */
private fun createTwoFingerPath(scale: Float): Path {
    val path = Path()
    
    // First finger
    path.moveTo(70f * scale, 180f * scale)
    path.lineTo(70f * scale, 50f * scale)
    path.quadraticBezierTo(
        80f * scale, 30f * scale,
        90f * scale, 50f * scale
    )
    path.lineTo(90f * scale, 180f * scale)
    
    // Second finger
    path.moveTo(110f * scale, 180f * scale)
    // The new moveTo starts a separate contour, and the 20-unit gap from x 90 to 110 keeps the two
    // strips apart.
    path.lineTo(110f * scale, 40f * scale)
    path.quadraticBezierTo(
        120f * scale, 20f * scale,
        130f * scale, 40f * scale
    )
    path.lineTo(130f * scale, 180f * scale)
    
    return path
}

/**
 * Create three finger hand shape
 */
private fun createThreeFingerPath(scale: Float): Path {
    val path = Path()
    
    // First finger
    path.moveTo(50f * scale, 180f * scale)
    path.lineTo(50f * scale, 60f * scale)
    path.quadraticBezierTo(
        60f * scale, 40f * scale,
        70f * scale, 60f * scale
    )
    path.lineTo(70f * scale, 180f * scale)
    
    // Second finger
    path.moveTo(90f * scale, 180f * scale)
    path.lineTo(90f * scale, 40f * scale)
    path.quadraticBezierTo(
        100f * scale, 20f * scale,
        110f * scale, 40f * scale
    )
    path.lineTo(110f * scale, 180f * scale)
    
    // Third finger
    path.moveTo(130f * scale, 180f * scale)
    path.lineTo(130f * scale, 55f * scale)
    path.quadraticBezierTo(
        140f * scale, 35f * scale,
        150f * scale, 55f * scale
    )
    path.lineTo(150f * scale, 180f * scale)
    
    return path
}

/**
 * Create four finger hand shape
 */
private fun createFourFingerPath(scale: Float): Path {
    val path = Path()
    
    // First finger
    path.moveTo(30f * scale, 180f * scale)
    path.lineTo(30f * scale, 65f * scale)
    path.quadraticBezierTo(
        40f * scale, 45f * scale,
        50f * scale, 65f * scale
    )
    path.lineTo(50f * scale, 180f * scale)
    
    // Second finger
    path.moveTo(65f * scale, 180f * scale)
    path.lineTo(65f * scale, 45f * scale)
    path.quadraticBezierTo(
        75f * scale, 25f * scale,
        85f * scale, 45f * scale
    )
    path.lineTo(85f * scale, 180f * scale)
    
    // Third finger
    path.moveTo(100f * scale, 180f * scale)
    path.lineTo(100f * scale, 50f * scale)
    path.quadraticBezierTo(
        110f * scale, 30f * scale,
        120f * scale, 50f * scale
    )
    path.lineTo(120f * scale, 180f * scale)
    
    // Fourth finger
    path.moveTo(135f * scale, 180f * scale)
    // This strip starts lower, at 70, which makes the outermost tip the shortest; the same strip
    // is reused as the pinky in the five-finger shape.
    path.lineTo(135f * scale, 70f * scale)
    path.quadraticBezierTo(
        145f * scale, 50f * scale,
        155f * scale, 70f * scale
    )
    path.lineTo(155f * scale, 180f * scale)
    
    return path
}

/**
 * Create five finger hand shape
 */
private fun createFiveFingerPath(scale: Float): Path {
    val path = Path()
    
    // Thumb (on the left side)
    path.moveTo(20f * scale, 130f * scale)
    // The thumb is a closed loop rather than a strip: curves run from (20,130) up to (30,80) and
    // over to (50,90), then a line drops to (40,130) and close returns to the start.
    path.quadraticBezierTo(
        10f * scale, 100f * scale,
        30f * scale, 80f * scale
    )
    path.quadraticBezierTo(
        45f * scale, 70f * scale,
        50f * scale, 90f * scale
    )
    path.lineTo(40f * scale, 130f * scale)
    path.close()
    
    // Index finger
    path.moveTo(45f * scale, 180f * scale)
    path.lineTo(45f * scale, 60f * scale)
    path.quadraticBezierTo(
        55f * scale, 40f * scale,
        65f * scale, 60f * scale
    )
    path.lineTo(65f * scale, 180f * scale)
    
    // Middle finger (tallest)
    path.moveTo(75f * scale, 180f * scale)
    path.lineTo(75f * scale, 45f * scale)
    // With ends at 45 and the control point at 25, this tip peaks at y 35, the highest in the
    // five-finger shape.
    path.quadraticBezierTo(
        85f * scale, 25f * scale,
        95f * scale, 45f * scale
    )
    path.lineTo(95f * scale, 180f * scale)
    
    // Ring finger
    path.moveTo(105f * scale, 180f * scale)
    path.lineTo(105f * scale, 50f * scale)
    path.quadraticBezierTo(
        115f * scale, 30f * scale,
        125f * scale, 50f * scale
    )
    path.lineTo(125f * scale, 180f * scale)
    
    // Pinky
    path.moveTo(135f * scale, 180f * scale)
    path.lineTo(135f * scale, 70f * scale)
    path.quadraticBezierTo(
        145f * scale, 50f * scale,
        155f * scale, 70f * scale
    )
    path.lineTo(155f * scale, 180f * scale)
    
    return path
}

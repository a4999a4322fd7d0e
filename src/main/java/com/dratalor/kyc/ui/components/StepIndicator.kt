/*
 * Horizontal row of numbered circles with labels, one per entry in steps, coloured by position
 * relative to currentStep. Circles and labels share the same colour, and the numbers start at 1.
 */
package com.dratalor.kyc.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dratalor.kyc.ui.theme.success

/**
 * Numbered steps: done ones in green, the current one in the primary colour, later ones grey
 */
@Composable
fun StepIndicator(
    steps: List<String>,
    currentStep: Int,
    modifier: Modifier = Modifier
) {
    Row(modifier = modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
        // Example: steps of size 3 with currentStep = 1 gives index 0 green, index 1 primary and
        // index 2 grey. A negative currentStep makes every step grey; a value at or beyond
        // steps.size makes every step green.
        steps.forEachIndexed { index, label ->
            val color = when {
                index < currentStep -> success
                index == currentStep -> MaterialTheme.colorScheme.primary
                else -> Color.Gray
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Box(
                    modifier = Modifier.size(28.dp).background(color, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // The shown number is the zero-based index plus one, so the first step reads
                    // "1".
                    Text("${index + 1}", color = Color.White, style = MaterialTheme.typography.labelMedium)
                }
                // The label is tinted with the same colour as its circle, so done, current and
                // later steps can be told apart without the circle.
                Text(label, color = color, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

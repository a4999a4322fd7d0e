/*
 * Full-screen dimming layer with a centred white spinner and message, drawn only while isVisible
 * is true.
 */
package com.dratalor.kyc.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Dims the screen with a spinner and a message while visible
 */
@Composable
fun LoadingOverlay(
    isVisible: Boolean,
    message: String = "Processing..."
) {
    // When hidden the composable emits nothing, so callers can always place it last in a Box and
    // toggle it with state.
    if (!isVisible) return
    // Half-transparent black fills the whole parent, and the spinner and text are stacked 16dp
    // apart in its centre.
    Column(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CircularProgressIndicator(color = Color.White)
        Text(message, color = Color.White)
    }
}

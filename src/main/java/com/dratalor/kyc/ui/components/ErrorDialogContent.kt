/*
 * Lays out the error dialog's body in a centred column. Its text and icon come from ErrorInfo, its
 * animation from an Animatable the caller owns, and the caller decides what Retry and Dismiss do.
 */
package com.dratalor.kyc.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Body of the error dialog: the icon at iconScale, title, message, suggestion, Retry when given,
 * and Dismiss
 */
@Composable
fun ErrorDialogContent(
    iconScale: Animatable<Float, AnimationVector1D>,
    errorInfo: ErrorInfo,
    onRetry: (() -> Unit)?,
    onDismiss: () -> Unit
) {
    Column(
        modifier = Modifier.padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Reading iconScale.value ties the icon's scale to the caller's animation, so it redraws
        // as the value changes. contentDescription is null, so screen readers skip the icon.
        Icon(
            imageVector = errorInfo.icon,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.error,
            modifier = Modifier.size(64.dp).scale(iconScale.value)
        )
        Text(errorInfo.title, style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
        Text(errorInfo.message, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
        // An empty suggestion is skipped instead of leaving a blank line.
        if (errorInfo.suggestion.isNotEmpty()) {
            Text(
                errorInfo.suggestion,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center
            )
        }
        // A null onRetry hides Retry, and Dismiss is then the only action.
        if (onRetry != null) {
            KycButton(text = "Retry", onClick = onRetry)
        }
        TextButton(onClick = onDismiss) { Text("Dismiss") }
    }
}

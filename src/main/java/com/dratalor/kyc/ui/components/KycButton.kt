/*
 * Shared action button: a full-width 52dp rounded button that can be turned into a loading state
 * (spinner, clicks blocked) or a success state (green with a check icon). Loading wins over
 * success when choosing what sits before the text.
 */
package com.dratalor.kyc.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.dratalor.kyc.ui.theme.success

/**
 * Full-width app button; shows a spinner while loading and a check when showSuccess is set
 */
@Composable
fun KycButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isLoading: Boolean = false,
    showSuccess: Boolean = false,
    icon: ImageVector? = null
) {
    // The button is disabled while isLoading, even if enabled is true, so repeated taps cannot
    // fire onClick again during the same operation.
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(52.dp),
        enabled = enabled && !isLoading,
        shape = RoundedCornerShape(12.dp),
        colors = if (showSuccess) ButtonDefaults.buttonColors(containerColor = success) else ButtonDefaults.buttonColors()
    ) {
        // The success check replaces any caller icon, so with showSuccess set the given icon is
        // never shown.
        val leading = if (showSuccess) Icons.Default.CheckCircle else icon
        // The spinner takes the icon's place while loading; with isLoading and showSuccess both
        // true the spinner is shown and the check is not.
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp
            )
        } else if (leading != null) {
            Icon(leading, contentDescription = null, modifier = Modifier.size(20.dp))
        }
        // The 8dp gap is added only when a spinner or icon comes before the text, so a plain
        // button keeps its text centred with no offset.
        if (isLoading || leading != null) Spacer(Modifier.width(8.dp))
        Text(text)
    }
}

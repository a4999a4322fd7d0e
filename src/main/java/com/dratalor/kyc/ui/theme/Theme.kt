/*
 * App theme: a light Material 3 colour scheme built from the brand colours and applied to all
 * content.
 */
package com.dratalor.kyc.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Only primary, secondary and surface are set; every other role keeps the light scheme's defaults,
 * and no dark scheme is chosen.
 */
private val KycColorScheme = lightColorScheme(
    primary = primary,
    secondary = secondary,
    surface = surface
)

/**
 * KYCTheme always applies this one scheme, whatever the system dark-mode setting.
 */
@Composable
fun KYCTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = KycColorScheme, content = content)
}

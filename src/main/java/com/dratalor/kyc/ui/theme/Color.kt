/*
 * ARGB colours for the theme, plus success for direct use.
 */
package com.dratalor.kyc.ui.theme

import androidx.compose.ui.graphics.Color

val primary = Color(0xFF1565C0)
val secondary = Color(0xFF00897B)
val surface = Color(0xFFFFFFFF)
val success = Color(0xFF2E7D32)

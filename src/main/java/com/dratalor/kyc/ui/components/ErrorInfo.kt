package com.dratalor.kyc.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Error information for display
 */
data class ErrorInfo(
    val type: ErrorType = ErrorType.GENERIC,
    val title: String = "Oops!",
    val message: String = "",
    val suggestion: String = "",
    val icon: ImageVector = Icons.Outlined.ErrorOutline
)

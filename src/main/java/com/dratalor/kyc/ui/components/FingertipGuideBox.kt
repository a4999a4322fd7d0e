package com.dratalor.kyc.ui.components

// Fingertip guide box model
data class FingertipGuideBox(
    val id: String,
    val label: String,
    val centerX: Float,
    val centerY: Float,
    val width: Float,
    val height: Float
)

package com.dratalor.kyc.ui.screens.register.steps

import androidx.compose.runtime.Composable
import com.dratalor.kyc.ui.screens.login.steps.FourFingerCapture

/**
 * Registration fingerprint step: the four fingertips captured at once and handed on for enrollment
 */
@Composable
fun FourFingerStep(
    onCapture: (FourFingerCaptureData) -> Unit,
    isLoading: Boolean
) {
    FourFingerCapture(confirmText = "Enroll Fingerprints", onConfirm = { result ->
        onCapture(FourFingerCaptureData(result.index, result.middle, result.ring, result.little))
    }, isLoading = isLoading)
}

package com.dratalor.kyc.ui.screens.login.steps

import android.util.Log

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.dratalor.kyc.camera.CameraManager

// Shuts down the camera when the face liveness step leaves composition.
class FaceLivenessDisposable(
    private val cameraManagerState: MutableState<CameraManager?>
) : DisposableEffectResult {
    override fun dispose() {
        Log.d("FaceLivenessStep", "FaceLivenessStep disposing, shutting down camera")
        // The camera may never have been created; the safe call then makes dispose do nothing.
        cameraManagerState.value?.shutdown()
    }
}

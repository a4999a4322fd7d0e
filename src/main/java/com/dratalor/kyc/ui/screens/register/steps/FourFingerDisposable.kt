package com.dratalor.kyc.ui.screens.register.steps

import android.util.Log

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.dratalor.kyc.camera.CameraManager
import com.dratalor.kyc.camera.FourFingerAnalyzer

// Closes the analyzer and shuts down the camera when the four-finger step leaves composition.
class FourFingerDisposable(
    private val fingerAnalyzerState: MutableState<FourFingerAnalyzer?>,
    private val cameraManagerState: MutableState<CameraManager?>
) : DisposableEffectResult {
    override fun dispose() {
        Log.d("FourFingerStep", "Disposing 4-finger step")
        // The analyzer is closed before the camera is shut down. A state that still holds null is
        // skipped.
        fingerAnalyzerState.value?.close()
        cameraManagerState.value?.shutdown()
    }
}

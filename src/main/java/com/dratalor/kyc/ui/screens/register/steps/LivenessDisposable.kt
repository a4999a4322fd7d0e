/*
 * Serves as the Compose dispose callback for the liveness step: it logs, then shuts down whatever
 * camera manager the shared state holds.
 */
package com.dratalor.kyc.ui.screens.register.steps

import android.util.Log

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.dratalor.kyc.camera.CameraManager

// Shuts down the camera when the liveness step leaves composition.
class LivenessDisposable(
    private val cameraManagerState: MutableState<CameraManager?>
) : DisposableEffectResult {
    override fun dispose() {
        Log.d("LivenessStep", "LivenessStep disposing, shutting down camera")
        // A null state skips shutdown, and the state is not cleared afterwards.
        cameraManagerState.value?.shutdown()
    }
}

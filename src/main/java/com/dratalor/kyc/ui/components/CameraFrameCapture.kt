/*
 * A capture step that keeps the newest camera frame in Compose state and passes it to onCapture
 * when the button is pressed. One effect is keyed on the permission state and the preview view.
 * Until permission is granted it asks for it. Once permission is granted and the preview view is
 * reported, it initializes CameraManager and starts the camera with an analyzer that turns each
 * frame into an upright bitmap. The manager lives as long as the composable and is shut down when
 * the composable leaves composition.
 */
package com.dratalor.kyc.ui.components

import android.Manifest
import android.graphics.Bitmap
import androidx.camera.core.ImageAnalysis
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import com.dratalor.kyc.camera.CameraManager
import com.dratalor.kyc.camera.correctBitmapOrientation
import com.dratalor.kyc.camera.imageProxyToBitmap
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState

/**
 * A step that captures a still: the camera preview with [overlay] above it, and a panel with
 * [message] and a capture button that hands on the latest upright analysis frame. Asks for the
 * camera permission first.
 */
@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun CameraFrameCapture(
    useFrontCamera: Boolean,
    message: String,
    buttonText: String,
    icon: ImageVector,
    onCapture: (Bitmap) -> Unit,
    isLoading: Boolean,
    enabled: Boolean = true,
    messageColor: Color = Color.Unspecified,
    overlay: @Composable BoxScope.() -> Unit = {}
) {
    // Written from the analysis thread and read by the button. It stays null until the first frame
    // converts, which keeps the button disabled.
    var lastFrame by remember { mutableStateOf<Bitmap?>(null) }
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val permissionState = rememberPermissionState(Manifest.permission.CAMERA)
    var previewView by remember { mutableStateOf<PreviewView?>(null) }
    val cameraManager = remember { CameraManager(context) }

    // Keying on both values lets the camera start once both are present. A change to either
    // cancels the effect and runs it again.
    LaunchedEffect(permissionState.status.isGranted, previewView) {
        val view = previewView
        if (!permissionState.status.isGranted) {
            permissionState.launchPermissionRequest()
        } else if (view != null && cameraManager.initialize()) {
            cameraManager.startCamera(
                lifecycleOwner = lifecycleOwner,
                previewView = view,
                useFrontCamera = useFrontCamera,
                analyzer = ImageAnalysis.Analyzer { imageProxy ->
                    imageProxyToBitmap(imageProxy)
                        ?.let { correctBitmapOrientation(it, imageProxy.imageInfo.rotationDegrees) }
                        ?.let { lastFrame = it }
                    // Closed after every frame, whether or not conversion worked, so CameraX can
                    // deliver the next one under its keep-only-latest strategy.
                    imageProxy.close()
                }
            )
        }
    }

    // Keyed on Unit, so shutdown runs once, when the composable leaves composition. It unbinds the
    // camera and stops the analysis executor.
    DisposableEffect(Unit) {
        onDispose { cameraManager.shutdown() }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        if (permissionState.status.isGranted) {
            // The preview is composed only after permission is granted. Its ready callback stores
            // the view that the effect waits for.
            CameraPreviewView(modifier = Modifier.fillMaxSize(), onPreviewReady = { previewView = it })
        }
        overlay()
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.95f))
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(text = message, color = messageColor, style = MaterialTheme.typography.bodyMedium)
            // Enabled only when the caller allows it and a frame exists. The click hands on
            // whichever frame is newest at that moment.
            KycButton(
                text = buttonText,
                onClick = { lastFrame?.let(onCapture) },
                enabled = enabled && lastFrame != null,
                isLoading = isLoading,
                icon = icon
            )
        }
    }
}

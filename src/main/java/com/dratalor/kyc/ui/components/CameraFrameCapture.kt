package com.dratalor.kyc.ui.components

import android.Manifest
import android.graphics.Bitmap
import androidx.camera.core.ImageAnalysis
import androidx.camera.view.PreviewView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import com.dratalor.kyc.camera.CameraManager
import com.dratalor.kyc.camera.correctBitmapOrientation
import com.dratalor.kyc.camera.imageProxyToBitmap
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState

/**
 * Camera preview that hands each upright analysis frame to onFrame, for steps that capture a
 * still; asks for the camera permission first
 */
@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun CameraFrameCapture(
    useFrontCamera: Boolean,
    onFrame: (Bitmap) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val permissionState = rememberPermissionState(Manifest.permission.CAMERA)
    var previewView by remember { mutableStateOf<PreviewView?>(null) }
    val cameraManager = remember { CameraManager(context) }
    val currentOnFrame by rememberUpdatedState(onFrame)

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
                        ?.let(currentOnFrame)
                    imageProxy.close()
                }
            )
        }
    }

    DisposableEffect(Unit) {
        onDispose { cameraManager.shutdown() }
    }

    if (permissionState.status.isGranted) {
        CameraPreviewView(modifier = modifier, onPreviewReady = { previewView = it })
    }
}

/*
 * Embeds a full-size CameraX PreviewView in Compose and passes that same view to onPreviewReady
 * whenever update runs.
 */
package com.dratalor.kyc.ui.components

import android.view.ViewGroup
import androidx.camera.view.PreviewView
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Camera preview view.
 * 
 * The actual camera binding is done by the caller using 
 * the onPreviewReady callback.
 */
@Composable
fun CameraPreviewView(
    modifier: Modifier = Modifier,
    onPreviewReady: (PreviewView) -> Unit
) {
    // The factory builds the view once, but update can run again on recomposition, so the callback
    // may fire repeatedly with the same view.
    AndroidView(
        factory = { context ->
            PreviewView(context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                // Scales the preview to fill the view, keeping its aspect ratio and cropping what
                // overflows.
                scaleType = PreviewView.ScaleType.FILL_CENTER
                // COMPATIBLE renders through a TextureView.
                implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            }
        },
        modifier = modifier,
        update = { previewView ->
            onPreviewReady(previewView)
        }
    )
}

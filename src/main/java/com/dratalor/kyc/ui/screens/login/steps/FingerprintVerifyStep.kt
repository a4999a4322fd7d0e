/*
 * Runs a two-phase Compose screen that captures four fingertips from the rear camera and hands the
 * segmented fingers to a caller. While permission is granted, no review is shown and a PreviewView
 * exists, an effect builds a FourFingerAnalyzer and a CameraManager. The analyzer callback writes
 * the latest frame, fingertip detections and status text into Compose state. Pressing capture
 * segments that stored frame with FingerSegmentation and switches to a review that shows each
 * finger; confirm passes the result to onConfirm, and Retake reopens the camera.
 * FingerprintVerifyStep wraps this and forwards one finger bitmap to onVerify.
 */
package com.dratalor.kyc.ui.screens.login.steps

import android.Manifest
import android.graphics.Bitmap
import android.util.Log
import androidx.camera.view.PreviewView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import com.dratalor.kyc.camera.CameraManager
import com.dratalor.kyc.camera.FourFingerAnalysisResult
import com.dratalor.kyc.camera.FourFingerAnalyzer
import com.dratalor.kyc.ui.components.CameraPreviewView
import com.dratalor.kyc.ui.screens.register.steps.FourFingerDisposable
import com.dratalor.kyc.ui.components.DetectedFingertips
import com.dratalor.kyc.ui.components.FourFingerCaptureOverlay
import com.dratalor.kyc.ui.components.KycButton
import com.dratalor.kyc.ui.theme.success
import com.dratalor.kyc.util.FingerSegmentation
import com.dratalor.kyc.util.FourFingerSegmentationResult
import kotlinx.coroutines.delay

/**
 * Tag for the Log.d messages written in this file.
 */
private const val TAG = "FingerprintVerifyStep"

/**
 * Fingerprint verification using 4-finger camera capture.
 * User shows 4 fingers (index, middle, ring, little) and captures them simultaneously.
 */
@Composable
fun FingerprintVerifyStep(
    onVerify: (Bitmap) -> Unit,
    isLoading: Boolean
) {
    // Picks the first non-null finger in the order index, middle, ring, little; for example, with
    // index null and middle present, the middle bitmap goes to onVerify. If all four are null,
    // onVerify is not called and the confirm press does nothing.
    FourFingerCapture(confirmText = "Verify", onConfirm = { result ->
        // Get the best fingerprint to verify (prefer index)
        val fpToVerify = result.index
            ?: result.middle
            ?: result.ring
            ?: result.little

        fpToVerify?.let { fp ->
            onVerify(fp)
        }
    }, isLoading = isLoading)
}

/**
 * 4-finger camera capture shared by login verification and registration: preview with the
 * fingertip overlay, capture and segmentation, then a review whose confirm button hands on the
 * segmented fingers.
 */
@Composable
fun FourFingerCapture(
    confirmText: String,
    onConfirm: (FourFingerSegmentationResult) -> Unit,
    isLoading: Boolean
) {
    // The context is passed to both the analyzer and the camera manager, and the lifecycle owner
    // is what the camera is bound to in startCamera.
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // Reading status.isGranted during composition makes the screen recompose, and the effect below
    // rerun, once the user grants the permission.
    val cameraPermission = rememberPermissionState(Manifest.permission.CAMERA)
    // Stays null until CameraPreviewView reports its view through onPreviewReady, so the camera
    // effect cannot start before the view exists.
    var previewView by remember { mutableStateOf<PreviewView?>(null) }
    // The MutableState holder is kept as its own value, not only delegated, so that the holder
    // itself can be passed to FourFingerDisposable.
    val cameraManagerState = remember { mutableStateOf<CameraManager?>(null) }
    var cameraManager by cameraManagerState
    val fingerAnalyzerState = remember { mutableStateOf<FourFingerAnalyzer?>(null) }
    var fingerAnalyzer by fingerAnalyzerState

    // UI State
    var showPreview by remember { mutableStateOf(false) }
    // Drives the overlay and the loading look of the capture button.
    var isCapturing by remember { mutableStateOf(false) }
    // Replaced on every analyzed frame by the analyzer callback; its allDetected drives
    // isReadyToCapture and the capture button's enabled state.
    var detectedFingertips by remember { mutableStateOf(DetectedFingertips()) }
    // Default text shown until the first frame is analyzed.
    var statusMessage by remember { mutableStateOf("Show your 4 fingers") }

    // Last captured frame for capture action
    var lastBitmap by remember { mutableStateOf<Bitmap?>(null) }
    // Set in the same callback as lastBitmap, so the stored frame and its detections come from one
    // analysis result.
    var lastAnalysisResult by remember { mutableStateOf<FourFingerAnalysisResult?>(null) }

    // Segmented fingerprints for verification
    var segmentedFingers by remember { mutableStateOf<FourFingerSegmentationResult?>(null) }

    // Ready to capture when all 4 fingertips detected
    val isReadyToCapture = detectedFingertips.allDetected

    // Initialize camera when permission granted, and restart it when returning from review
    LaunchedEffect(cameraPermission.status.isGranted, previewView, showPreview) {
        // The effect relaunches whenever permission, previewView or showPreview changes; the
        // !showPreview guard means it only builds a camera in the capture phase, so a return from
        // review (showPreview back to false) rebuilds it.
        if (cameraPermission.status.isGranted && previewView != null && !showPreview) {
            Log.d(TAG, "Initializing/restarting 4-finger verification camera")

            // Any manager and analyzer left from an earlier run are shut down and closed before
            // new ones are made; on the first run both are null and these calls are skipped.
            cameraManager?.shutdown()
            fingerAnalyzer?.close()

            // The callback runs once per analyzed frame and only writes Compose state, which
            // recomposes the overlay and controls.
            val analyzer = FourFingerAnalyzer(context) { result ->
                detectedFingertips = result.detectedFingertips
                lastBitmap = result.bitmap
                lastAnalysisResult = result

                // For example, a detected hand with three fingertips shows "3/4 fingers"; no hand
                // shows "Show your hand" whatever the fingertip count.
                statusMessage = when {
                    !result.handDetected -> "Show your hand"
                    !result.detectedFingertips.allDetected -> "${result.detectedFingertips.detectedCount}/4 fingers"
                    else -> "Ready!"
                }
            }
            // The analyzer is stored before the camera is initialized, so it is held in state even
            // when initialize fails.
            fingerAnalyzer = analyzer

            val manager = CameraManager(context)
            // If initialize returns false, no camera is started and the new manager is never
            // stored.
            if (manager.initialize()) {
                cameraManager = manager
                manager.startCamera(
                    lifecycleOwner = lifecycleOwner,
                    previewView = previewView!!,
                    useFrontCamera = false,
                    analyzer = analyzer
                )

                // Waits 300 ms after starting the camera before configureForFingerprint; if a key
                // changes during the wait, LaunchedEffect cancels the coroutine and that call is
                // skipped for this manager.
                delay(300)
                manager.configureForFingerprint()

                Log.d(TAG, "4-finger verification camera ready")
            }
        }
    }

    // Cleanup on dispose
    DisposableEffect(Unit) {
        // DisposableEffect(Unit) runs once for the composable's lifetime, so FourFingerDisposable
        // must return the DisposableEffectResult; it receives the state holders rather than their
        // current values.
        FourFingerDisposable(fingerAnalyzerState, cameraManagerState)
    }

    // Without permission, only the request prompt is shown and composition returns early; the
    // effects above are already registered and wait for the grant.
    if (!cameraPermission.status.isGranted) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                imageVector = Icons.Default.Fingerprint,
                contentDescription = null,
                modifier = Modifier.size(64.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            Spacer(modifier = Modifier.height(16.dp))
            Text("Camera Permission Required", style = MaterialTheme.typography.titleLarge)
            Spacer(modifier = Modifier.height(24.dp))
            KycButton(
                text = "Grant Permission",
                onClick = { cameraPermission.launchPermissionRequest() }
            )
        }
        return
    }

    // Both phases are children of one Box, and showPreview picks which is visible, so only one
    // shows once the cross-fade ends.
    Box(modifier = Modifier.fillMaxSize()) {
        // Camera Preview Phase
        AnimatedVisibility(
            visible = !showPreview,
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            Box(modifier = Modifier.fillMaxSize()) {
                // Reporting the view sets previewView, which is one of the camera effect's keys
                // and so starts the camera.
                CameraPreviewView(
                    modifier = Modifier.fillMaxSize(),
                    onPreviewReady = { previewView = it }
                )

                // Fingerprint-style capture overlay
                FourFingerCaptureOverlay(
                    modifier = Modifier.fillMaxSize(),
                    detectedFingertips = detectedFingertips,
                    isCapturing = isCapturing,
                    statusMessage = statusMessage
                )

                // Bottom controls
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.BottomCenter)
                        .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.95f))
                        .padding(24.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = if (isReadyToCapture) {
                            "All 4 fingertips detected!"
                        } else {
                            "Align all 4 fingertips"
                        },
                        color = if (isReadyToCapture) success else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )

                    Spacer(modifier = Modifier.height(8.dp))

                    // Works on the most recent analyzed frame, not a new capture, and checks
                    // allDetected again on that frame's result before segmenting; if either stored
                    // value is null, the press does nothing.
                    KycButton(
                        text = "Capture Fingerprints",
                        onClick = {
                            lastBitmap?.let { bitmap ->
                                lastAnalysisResult?.let { result ->
                                    if (result.detectedFingertips.allDetected) {
                                        isCapturing = true

                                        // Segment fingerprints from captured frame
                                        val segmentation = FingerSegmentation.segmentFingertips(
                                            bitmap,
                                            result.detectedFingertips
                                        )
                                        // The processed result carries the message logged below
                                        // and the success flag that later gates the confirm
                                        // button.
                                        val processed = FingerSegmentation.processSegmentedFingers(segmentation)

                                        Log.d(TAG, "Captured: ${processed.message}")

                                        segmentedFingers = processed
                                        // Switching to review hides the camera phase; the camera
                                        // effect's guard then stops it from building a new camera
                                        // until Retake.
                                        showPreview = true
                                        isCapturing = false
                                    }
                                }
                            }
                        },
                        enabled = !isCapturing && isReadyToCapture,
                        isLoading = isCapturing,
                        icon = Icons.Default.Fingerprint
                    )
                }
            }
        }

        // Review Phase
        AnimatedVisibility(
            visible = showPreview,
            enter = fadeIn() + slideInVertically { it / 2 },
            exit = fadeOut()
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    "Fingerprints Captured",
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold
                )

                Spacer(modifier = Modifier.height(8.dp))

                Text(
                    "Review your captures for verification",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )

                Spacer(modifier = Modifier.height(24.dp))

                // Display captured fingerprints
                segmentedFingers?.let { result ->
                    val fingerData = listOf(
                        "Index" to result.index,
                        "Middle" to result.middle,
                        "Ring" to result.ring,
                        "Little" to result.little
                    ).filter { it.second != null }

                    LazyRow(
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Each item is a pair of label and bitmap, unpacked by destructuring.
                        items(fingerData) { (name, fp) ->
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Card(
                                    modifier = Modifier.size(70.dp)
                                ) {
                                    Box(
                                        modifier = Modifier.fillMaxSize(),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Image(
                                            bitmap = fp!!.asImageBitmap(),
                                            contentDescription = name,
                                            modifier = Modifier.fillMaxSize(),
                                            contentScale = ContentScale.Crop
                                        )
                                    }
                                }
                                Spacer(modifier = Modifier.height(4.dp))
                                Text(name, style = MaterialTheme.typography.labelSmall)
                            }
                        }
                    }
                }

                Spacer(modifier = Modifier.height(32.dp))

                // Action buttons
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Setting showPreview back to false changes a key of the camera effect, which
                    // shuts down the old camera and builds a new one; detectedFingertips keeps its
                    // old value until the next frame is analyzed.
                    OutlinedButton(
                        onClick = {
                            // Retake: clear results and return to camera
                            segmentedFingers = null
                            showPreview = false
                        },
                        modifier = Modifier.weight(1f)
                    ) {
                        Text("Retake")
                    }

                    // Enabled only when not loading and segmentation reported success == true; a
                    // null or unsuccessful result leaves it disabled, and onConfirm receives the
                    // whole segmentation result.
                    KycButton(
                        text = confirmText,
                        onClick = {
                            segmentedFingers?.let(onConfirm)
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !isLoading && segmentedFingers?.success == true,
                        isLoading = isLoading,
                        icon = Icons.Default.Check
                    )
                }
            }
        }
    }
}

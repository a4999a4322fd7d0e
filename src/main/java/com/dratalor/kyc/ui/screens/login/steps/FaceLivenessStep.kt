/*
 * Drives the face liveness screen. It asks for camera permission, starts the front camera with a
 * face analyzer once a preview view exists, and on each analyzed frame forwards a centrally
 * cropped bitmap plus the averaged eye-open probability to the caller. Control runs from the
 * permission state and the preview callback, which together key the camera setup effect, to the
 * analyzer callback, which writes faceDetected and frameCount and calls onLivenessFrame. The
 * caller owns the result: blinkProgress and livenessCompleted flow back in and drive the blink
 * counter, the progress bar and the Continue button. Once livenessCompleted is true, frames stop
 * being forwarded.
 */
package com.dratalor.kyc.ui.screens.login.steps

import android.Manifest
import android.util.Log
import androidx.camera.view.PreviewView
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import com.dratalor.kyc.camera.CameraManager
import com.dratalor.kyc.camera.FaceAnalyzer
import com.dratalor.kyc.ui.components.CameraPreviewView
import com.dratalor.kyc.ui.components.FaceGuideOverlay
import com.dratalor.kyc.ui.components.KycButton
import com.dratalor.kyc.ui.theme.success

private const val TAG = "FaceLivenessStep"

/**
 * Decides nothing about liveness itself: blinkProgress and livenessCompleted are inputs. Its only
 * per-frame output is the onLivenessFrame call with the cropped bitmap and an eye-open probability
 * that is null when there is no face or either eye value is missing.
 */
@Composable
fun FaceLivenessStep(
    livenessMessage: String,
    livenessCompleted: Boolean,
    blinkProgress: Float,
    onLivenessFrame: (android.graphics.Bitmap, Float?) -> Unit, // bitmap, eyeOpenProb
    onContinue: () -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val cameraPermissionState = rememberPermissionState(Manifest.permission.CAMERA)
    // Set by the preview's onPreviewReady callback and used as a key of the camera setup effect,
    // so the camera starts only after this becomes non-null.
    var previewView by remember { mutableStateOf<PreviewView?>(null) }
    // Kept as a separate State object because the cleanup effect receives the holder itself. When
    // that effect runs the value is still null, and it is assigned only after the setup effect
    // succeeds.
    val cameraManagerState = remember { mutableStateOf<CameraManager?>(null) }
    var cameraManager by cameraManagerState
    // Written by the analyzer callback on every frame, whether or not liveness is complete, and
    // read by the status chip at the top.
    var faceDetected by remember { mutableStateOf(false) }
    // Counts every analyzed frame, including frames that are not forwarded, and is used only to
    // throttle the debug log.
    var frameCount by remember { mutableIntStateOf(0) }
    // The analyzer outlives recompositions, so it reads the latest flag through this state
    val currentLivenessCompleted by rememberUpdatedState(livenessCompleted)
    
    // Two blinks are required in total
    val actualBlinksNeeded = 2
    
    // Calculate current blinks from progress and calculate remaining
    val currentBlinks = (blinkProgress * actualBlinksNeeded).toInt()
    // Example: blinkProgress 0.6 gives 1.2, truncated to 1 blink done and 1 remaining, while 1.0
    // gives 2 done and 0 remaining. coerceAtLeast stops the remaining count going negative when
    // progress exceeds 1, for example 1.5 giving 3 done.
    val blinksRemaining = (actualBlinksNeeded - currentBlinks).coerceAtLeast(0)
    
    // Request permission on launch
    LaunchedEffect(Unit) {
        Log.d(TAG, "FaceLivenessStep launched, permission granted=${cameraPermissionState.status.isGranted}")
        // Asks only when permission is not already granted. If the user denies it, the
        // PermissionRequest screen below offers a button that launches the request again.
        if (!cameraPermissionState.status.isGranted) {
            cameraPermissionState.launchPermissionRequest()
        }
    }
    
    // Cleanup
    DisposableEffect(Unit) {
        // The holder, not its current value, is passed so the disposal code can reach a manager
        // assigned after this effect was set up. The Unit key means disposal happens only when the
        // step leaves composition.
        FaceLivenessDisposable(cameraManagerState)
    }
    
    // Setup camera when permission granted and previewView ready
    LaunchedEffect(cameraPermissionState.status.isGranted, previewView) {
        Log.d(TAG, "Camera setup: permission=${cameraPermissionState.status.isGranted}, previewView=${previewView != null}")
        // Both keys must be ready, and previewView stays null until permission is granted because
        // the preview is composed only after the permission check below. The block reruns whenever
        // either key changes, and each run with both set builds a fresh CameraManager.
        if (cameraPermissionState.status.isGranted && previewView != null) {
            val manager = CameraManager(context)
            Log.d(TAG, "Initializing CameraManager...")
            // On failure nothing is stored or started, so no analyzer callbacks follow and
            // faceDetected keeps its false value.
            val initialized = manager.initialize()
            if (initialized) {
                Log.d(TAG, "CameraManager initialized successfully")
                // Assigned only after a successful initialize, so the disposal path sees either
                // null or an initialized manager.
                cameraManager = manager
                // Receives a possibly null face and a possibly null bitmap per frame. The
                // on-screen state is updated before the forwarding check, so the face chip keeps
                // reacting even after liveness is complete.
                val faceAnalyzer = FaceAnalyzer { face, bitmap ->
                    frameCount++
                    faceDetected = face != null
                    
                    // Forwarding stops as soon as the caller reports completion, and a frame
                    // without a bitmap is never forwarded, even when a face was found.
                    if (bitmap != null && !currentLivenessCompleted) {
                        // Average open probability of both eyes
                        val eyeOpenProb = if (face != null) {
                            val leftEye = face.leftEyeOpenProbability
                            val rightEye = face.rightEyeOpenProbability
                            // Both eye probabilities are required, otherwise null is sent while
                            // the bitmap still goes out. Example: 0.9 and 0.7 average to 0.8.
                            if (leftEye != null && rightEye != null) {
                                (leftEye + rightEye) / 2f
                            } else null
                        } else null
                        
                        // frameCount counts all frames, so this logs only when a multiple of 30
                        // falls on a forwarded frame.
                        if (frameCount % 30 == 0) { // Log every 30 frames
                            Log.d(TAG, "Frame #$frameCount: face=${face != null}, eyeProb=$eyeOpenProb")
                        }
                        
                        // Send the face oval area to liveness analysis
                        val croppedFace = cropToFaceOvalArea(bitmap)
                        // The bitmap sent is the crop from cropToFaceOvalArea, or the full frame
                        // when the crop area comes out empty.
                        onLivenessFrame(croppedFace, eyeOpenProb)
                    }
                }
                Log.d(TAG, "Starting camera with FaceAnalyzer...")
                // The !! is needed because previewView is a delegated state property, which Kotlin
                // cannot smart-cast. The check above ensured it was non-null when this run
                // started.
                manager.startCamera(lifecycleOwner, previewView!!, useFrontCamera = true, analyzer = faceAnalyzer)
                Log.d(TAG, "Camera started!")
            } else {
                Log.e(TAG, "Failed to initialize CameraManager")
            }
        }
    }
    
    // Returning here leaves the preview uncomposed, so previewView stays null and the setup effect
    // waits. The effects above are already registered by this point, so they still run.
    if (!cameraPermissionState.status.isGranted) {
        PermissionRequest(
            onRequestPermission = { cameraPermissionState.launchPermissionRequest() }
        )
        return
    }
    
    // Camera preview with overlay using Box to enable absolute positioning
    Box(
        modifier = Modifier.fillMaxSize()
    ) {
        // onPreviewReady supplies the PreviewView that the camera setup effect is keyed on.
        CameraPreviewView(
            modifier = Modifier.fillMaxSize(),
            onPreviewReady = { previewViewInstance ->
                Log.d(TAG, "PreviewView ready")
                previewView = previewViewInstance
            }
        )
        
        // Face guide overlay with default placement
        FaceGuideOverlay()
        
        // Face detection indicator - positioned at top
        Surface(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 12.dp),
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.9f),
            shadowElevation = 4.dp
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Icon, tint and text all switch on faceDetected, which the analyzer refreshes on
                // every frame.
                Icon(
                    imageVector = if (faceDetected) Icons.Filled.Face else Icons.Filled.Warning,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = if (faceDetected) success else Color(0xFFFF9800)
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = if (faceDetected) "Face detected \u2713" else "Position face in oval",
                    color = if (faceDetected) success else Color(0xFFFF9800),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
        
        // Instructions and controls at bottom
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp)
                .align(Alignment.BottomCenter),
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.95f),
            shadowElevation = 6.dp
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Status text and progress
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // Both counts come from blinkProgress supplied by the caller, not from eye
                    // closures counted on this screen.
                    Text(
                        text = if (livenessCompleted) "Liveness verified! \u2713" else "Blink $blinksRemaining more time(s)",
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.Medium
                    )
                    Text(
                        text = "$currentBlinks / $actualBlinksNeeded",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                
                // The progress bar that follows clamps blinkProgress to 0..1, so a value out of
                // that range from the caller shows as an empty or full bar.
                Spacer(Modifier.height(8.dp))
                
                // Progress bar
                LinearProgressIndicator(
                    progress = { blinkProgress.coerceIn(0f, 1f) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(6.dp),
                    color = if (livenessCompleted) success else MaterialTheme.colorScheme.primary,
                    trackColor = MaterialTheme.colorScheme.surfaceVariant
                )
                
                // The completion row and the enabled flag of the button below both follow
                // livenessCompleted, so onContinue is attached to a button that is enabled only
                // after the caller marks the check done.
                Spacer(Modifier.height(12.dp))
                
                // Completion indicator
                if (livenessCompleted) {
                    Row(
                        modifier = Modifier.padding(bottom = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Icon(
                            imageVector = Icons.Filled.CheckCircle,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = success
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            text = "Ready!",
                            color = success,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
                
                // Continue button
                KycButton(
                    text = if (livenessCompleted) "Continue" else "Waiting...",
                    onClick = onContinue,
                    enabled = livenessCompleted
                )
            }
        }
    }
}

/**
 * Full-screen fallback shown in place of the camera UI while permission is missing. Its button
 * only relaunches the system request, and the step recomposes into the camera UI once the
 * permission state reports granted.
 */
@Composable
private fun PermissionRequest(onRequestPermission: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Icon(
            imageVector = Icons.Filled.Warning,
            contentDescription = null,
            modifier = Modifier.size(64.dp),
            tint = MaterialTheme.colorScheme.error
        )
        Spacer(Modifier.height(24.dp))
        Text(
            text = "Camera Permission Required",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            textAlign = androidx.compose.ui.text.style.TextAlign.Center
        )
        Spacer(Modifier.height(16.dp))
        Text(
            text = "Camera access is needed to verify your identity through face recognition.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = androidx.compose.ui.text.style.TextAlign.Center
        )
        Spacer(Modifier.height(32.dp))
        KycButton(
            text = "Grant Camera Permission",
            onClick = onRequestPermission
        )
    }
}

/**
 * Calculate the face oval rectangle in image coordinates, clamped to the image bounds.
 */
private fun calculateFaceOvalRect(width: Int, height: Int): android.graphics.Rect {
    // Places the vertical centre of the region at 42% of the image height, slightly above the
    // middle.
    val ovalCenterY = 0.42f
    
    val centerX = width / 2
    val centerY = (height * ovalCenterY).toInt()
    
    // 70% of the width, height 1.35 times the width
    val ovalWidth = (width * 0.70f).toInt()
    // Example for a 480x640 frame: centre (240, 268), size 336x453, left 72 and top 42, giving
    // Rect(72, 42, 408, 495).
    val ovalHeight = (ovalWidth * 1.35f).toInt()
    
    val left = centerX - ovalWidth / 2
    val top = centerY - ovalHeight / 2
    
    // Right and bottom are computed from the unclamped left and top, so a region that overflows is
    // cut off rather than shifted. Example for 640x480: size 448x604, centre y 201, top -101
    // clamped to 0 and bottom 503 clamped to 480, giving Rect(96, 0, 544, 480).
    return android.graphics.Rect(
        left.coerceAtLeast(0),
        top.coerceAtLeast(0),
        (left + ovalWidth).coerceAtMost(width),
        (top + ovalHeight).coerceAtMost(height)
    )
}

/**
 * Crop bitmap to the face oval area; returns the original bitmap if the area is empty.
 */
private fun cropToFaceOvalArea(bitmap: android.graphics.Bitmap): android.graphics.Bitmap {
    // The rect already lies within the image. The clamps below still guard createBitmap, which
    // requires the requested area to lie inside the source.
    val faceRect = calculateFaceOvalRect(bitmap.width, bitmap.height)
    
    // x and y are pinned to a valid pixel, then w and h shrink to fit from there, keeping x + w
    // within the width and y + h within the height.
    val x = faceRect.left.coerceIn(0, bitmap.width - 1)
    val y = faceRect.top.coerceIn(0, bitmap.height - 1)
    val w = faceRect.width().coerceAtMost(bitmap.width - x)
    val h = faceRect.height().coerceAtMost(bitmap.height - y)
    
    // An empty area occurs for tiny images: a width of 1 gives an oval width of 0, so w is 0 and
    // the uncropped bitmap is returned.
    return if (w > 0 && h > 0) {
        android.graphics.Bitmap.createBitmap(bitmap, x, y, w, h)
    } else {
        bitmap
    }
}

/*
 * Runs the liveness step of a registration flow on the front camera and shows the user their blink
 * progress. The composable asks for camera permission first. Once permission is granted and the
 * preview reports its PreviewView, it starts a CameraManager with a FaceAnalyzer. Each analyzed
 * frame, with the average eye-open probability, goes back to the caller through onLivenessFrame
 * until canProceed turns true. The caller owns blinkCount, livenessCompleted and canProceed, and
 * they drive the status text, progress bar and button. The manager state is shared with a
 * disposable effect so the camera can be shut down when the step leaves composition.
 */
package com.dratalor.kyc.ui.screens.register.steps

import android.Manifest
import android.graphics.Bitmap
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import com.dratalor.kyc.camera.CameraManager
import com.dratalor.kyc.camera.FaceAnalyzer
import com.dratalor.kyc.ui.components.CameraPreviewView
import com.dratalor.kyc.ui.components.FaceGuideOverlay
import com.dratalor.kyc.ui.components.KycButton
import com.dratalor.kyc.ui.theme.success

private const val TAG = "LivenessStep"

@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun LivenessStep(
    blinkCount: Int,
    livenessMessage: String,
    livenessCompleted: Boolean,
    canProceed: Boolean,
    onLivenessFrame: (Bitmap, Float?) -> Unit,
    onContinue: () -> Unit
) {
    val context = LocalContext.current
    // The lifecycle owner is handed to startCamera below, and that call receives no other
    // lifecycle.
    val lifecycleOwner = LocalLifecycleOwner.current
    // The permission status is read by both effects and by the early return further down, so all
    // three follow the same grant state.
    val permissionState = rememberPermissionState(Manifest.permission.CAMERA)
    
    // This starts as null and is set only by CameraPreviewView's onPreviewReady callback. It is
    // one of the keys of the setup effect, so the camera cannot start before the preview view
    // exists.
    var previewView by remember { mutableStateOf<PreviewView?>(null) }
    // The MutableState object itself is kept, not only its delegated value, so that
    // LivenessDisposable can read whatever value it holds at dispose time.
    val cameraManagerState = remember { mutableStateOf<CameraManager?>(null) }
    var cameraManager by cameraManagerState
    // The analyzer callback writes this value, and the top status chip reads it on the next
    // recomposition.
    var faceDetected by remember { mutableStateOf(false) }
    // The count goes up on every analyzer callback, including ones with no bitmap, and it is used
    // only to throttle logging.
    var frameCount by remember { mutableIntStateOf(0) }
    // The analyzer outlives recompositions, so it reads the latest flag through this state
    val currentCanProceed by rememberUpdatedState(canProceed)
    
    // Log when step is launched and request the camera permission if missing
    LaunchedEffect(Unit) {
        // A LaunchedEffect keyed on Unit runs once each time the step enters composition. The
        // permission dialog therefore opens by itself only once, and any later requests come from
        // the button in PermissionRequest.
        Log.d(TAG, "LivenessStep launched, permission granted=${permissionState.status.isGranted}")
        if (!permissionState.status.isGranted) {
            permissionState.launchPermissionRequest()
        }
    }
    
    // Cleanup camera on dispose
    DisposableEffect(Unit) {
        // This reads the state when the step leaves composition, so it shuts down whichever manager
        // the setup effect stored last. It does nothing if initialize() failed or setup never ran.
        LivenessDisposable(cameraManagerState)
    }
    
    // Initialize camera with face analyzer
    LaunchedEffect(permissionState.status.isGranted, previewView) {
        // This effect restarts whenever the grant state or the preview view changes, and each run
        // that passes the check builds a fresh CameraManager.
        Log.d(TAG, "Camera setup: permission=${permissionState.status.isGranted}, previewView=${previewView != null}")
        
        // Both conditions are required: without permission the camera cannot open, and without a
        // PreviewView there is nothing for startCamera to render into.
        if (permissionState.status.isGranted && previewView != null) {
            val manager = CameraManager(context)
            Log.d(TAG, "Initializing CameraManager...")
            // The result is a Boolean, and only true leads on to storing the manager and starting
            // the camera.
            val initialized = manager.initialize()
            
            if (initialized) {
                Log.d(TAG, "CameraManager initialized successfully")
                // The manager is stored only after initialize() succeeds, so dispose never calls
                // shutdown() on a manager that failed to initialize.
                cameraManager = manager
                
                // Start camera with frame analysis for liveness
                val faceAnalyzer = FaceAnalyzer { face, bitmap ->
                    frameCount++
                    faceDetected = face != null
                    // Frames are forwarded only while a bitmap is present and the caller has not
                    // yet set canProceed. After that, the analyzer keeps updating faceDetected and
                    // frameCount but stops calling onLivenessFrame.
                    if (bitmap != null && !currentCanProceed) {
                        // Get eye open probability for blink detection
                        // Face class has leftEyeOpenProbability and rightEyeOpenProbability properties
                        val eyeProb = if (face != null) {
                            // The value passed on is the mean of both eyes. For example, 0.9 and
                            // 0.7 give 0.8.
                            val leftEye = face.leftEyeOpenProbability
                            val rightEye = face.rightEyeOpenProbability
                            // If either probability is missing, or no face was found, eyeProb is
                            // null and the frame is still forwarded with the null.
                            if (leftEye != null && rightEye != null) {
                                (leftEye + rightEye) / 2
                            } else null
                        } else null
                        
                        // With the 30 used here, frames 30, 60, 90 and so on are logged. Counting
                        // includes frames that were not forwarded.
                        if (frameCount % 30 == 0) { // Log every 30th frame
                            Log.d(TAG, "Frame #$frameCount: face=${face != null}, eyeProb=$eyeProb, canProceed=$currentCanProceed")
                        }
                        // The caller decides from this bitmap and probability stream whether a
                        // blink happened; this composable only displays the blinkCount that comes
                        // back.
                        onLivenessFrame(bitmap, eyeProb)
                    }
                }
                
                Log.d(TAG, "Starting camera with FaceAnalyzer...")
                // previewView needs the !! even after the null check above, because Kotlin cannot
                // smart-cast a delegated state property.
                manager.startCamera(
                    lifecycleOwner = lifecycleOwner,
                    previewView = previewView!!,
                    useFrontCamera = true,
                    analyzer = faceAnalyzer
                )
                Log.d(TAG, "Camera started!")
            } else {
                Log.e(TAG, "Failed to initialize CameraManager")
            }
        }
    }
    
    // The effects above are already registered before this return. While permission is missing,
    // CameraPreviewView is never composed, so previewView stays null and camera setup waits until
    // the grant causes a recomposition.
    if (!permissionState.status.isGranted) {
        PermissionRequest(onRequestPermission = { permissionState.launchPermissionRequest() })
        return
    }
    
    Box(
        Modifier
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // blinksRemaining is clamped so extra blinks never show a negative count. For example,
        // blinkCount 3 gives 2 - 3 = -1, which is shown as 0.
        val blinksRequired = 2 // blinks required
        val blinksRemaining = (blinksRequired - blinkCount).coerceAtLeast(0)

        // Camera preview background
        CameraPreviewView(
            modifier = Modifier.fillMaxSize(),
            onPreviewReady = { view ->
                Log.d(TAG, "PreviewView ready")
                previewView = view
            }
        )

        // Face guide overlay for better positioning
        FaceGuideOverlay()

        // Top status chip - Face detection indicator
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
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon and text colours switch together on faceDetected, so the chip always
                // agrees with the latest analyzer callback.
                Icon(
                    imageVector = if (faceDetected) Icons.Default.Face else Icons.Default.Warning,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = if (faceDetected) success else Color(0xFFFF9800)
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = if (faceDetected) "Face detected ✓" else "Position face in oval",
                    color = if (faceDetected) success else Color(0xFFFF9800),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
        
        // Bottom action card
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
                // Status row
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // livenessCompleted takes priority here, so once the caller marks it the
                    // remaining-blinks wording is replaced even if blinksRemaining is not zero.
                    Text(
                        text = if (livenessCompleted) "Liveness verified! ✓" else "Blink $blinksRemaining more time(s)",
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // The raw count is shown without clamping, so 3 blinks read as "3 / 2" while
                    // the progress bar stays full.
                    Text(
                        text = "$blinkCount / $blinksRequired",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                
                Spacer(Modifier.height(8.dp))
                
                // Progress is blinkCount over the required blinks, clamped to the range 0 to 1.
                // For example, 1 blink gives 0.5, and 3 blinks give 1.5, shown as 1.
                LinearProgressIndicator(
                    progress = { (blinkCount.toFloat() / blinksRequired).coerceIn(0f, 1f) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(6.dp),
                    color = if (livenessCompleted) success else MaterialTheme.colorScheme.primary,
                    trackColor = MaterialTheme.colorScheme.surfaceVariant
                )
                
                // The button has three states. It reads "Continue to ID Capture" and is enabled
                // when canProceed is true. It reads "Verifying..." with the success styling when
                // liveness is completed but canProceed is still false. Otherwise it reads
                // "Waiting...". onContinue can fire only in the first state.
                Spacer(Modifier.height(12.dp))
                
                // Show success indicator when ready
                if (canProceed) {
                    Row(
                        modifier = Modifier.padding(bottom = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.Default.CheckCircle,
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
                
                // Action button
                KycButton(
                    text = if (canProceed) "Continue to ID Capture" else if (livenessCompleted) "Verifying..." else "Waiting...",
                    onClick = onContinue,
                    enabled = canProceed,
                    showSuccess = livenessCompleted && !canProceed
                )
            }
        }
    }
}

/**
 * Calculate the face oval bounds in preview coordinates:
 * centerY = 0.42 of height, oval width = 70% of width.
 */
private fun calculateFaceOvalRect(width: Int, height: Int): android.graphics.Rect {
    // - centerY at 0.42 of height
    // - oval width at 0.7 of width
    // - oval height at 1.35 of the oval width
    val centerX = width / 2
    // For example, a 1000 by 2000 preview gives centerX 500 and centerY 840.
    val centerY = (height * 0.42f).toInt()
    
    val ovalWidth = (width * 0.7f).toInt()
    // Continuing that example, ovalWidth is 700 and ovalHeight is 945, because 700 × 1.35 = 945.
    val ovalHeight = (ovalWidth * 1.35f).toInt()  // Taller oval for full face
    
    val left = centerX - ovalWidth / 2
    // With integer halving, 945 / 2 = 472, so top = 840 - 472 = 368 and left = 500 - 350 = 150.
    // That gives a rect from (150, 368) to (850, 1313).
    val top = centerY - ovalHeight / 2
    
    // Right and bottom are computed from the unclamped left and top. On a 1000 by 1000 preview,
    // top would be 420 - 472 = -52, which clamps to 0, while bottom is -52 + 945 = 893. The result
    // is shorter than ovalHeight instead of being shifted down.
    return android.graphics.Rect(
        left.coerceAtLeast(0),
        top.coerceAtLeast(0),
        (left + ovalWidth).coerceAtMost(width),
        (top + ovalHeight).coerceAtMost(height)
    )
}

/**
 * Crop the bitmap to just the face oval area.
 */
private fun cropToFaceOvalArea(bitmap: Bitmap): Bitmap {
    // The oval is computed in the bitmap's own pixel size, so the crop is valid only if the bitmap
    // has the same framing as the preview the oval was designed for.
    val ovalRect = calculateFaceOvalRect(bitmap.width, bitmap.height)
    
    // Ensure valid crop region
    val left = ovalRect.left.coerceIn(0, bitmap.width - 1)
    val top = ovalRect.top.coerceIn(0, bitmap.height - 1)
    // The width and height are clamped again so that left + width and top + height never pass the
    // bitmap's edges, which createBitmap requires.
    val width = ovalRect.width().coerceAtMost(bitmap.width - left)
    val height = ovalRect.height().coerceAtMost(bitmap.height - top)
    
    return if (width > 0 && height > 0) {
        // Using the 1000 by 1000 example, the rect (150, 0, 850, 893) becomes a crop at (150, 0)
        // that is 700 wide and 893 high.
        Bitmap.createBitmap(bitmap, left, top, width, height)
    } else {
        // In this branch the same Bitmap object is returned, not a copy, so the caller cannot tell
        // from the result that no crop was made.
        bitmap // Fallback to original if crop fails
    }
}

/**
 * This screen replaces the whole step while camera permission is denied. Its only action is the
 * callback it receives, which LivenessStep wires to launchPermissionRequest.
 */
@Composable
private fun PermissionRequest(
    onRequestPermission: () -> Unit
) {
    // The column fills the screen and centres its content vertically, so the warning, text and
    // button are grouped in the middle of the screen.
    Column(
        Modifier
            .fillMaxSize()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Icon(
            imageVector = Icons.Default.Warning,
            contentDescription = null,
            modifier = Modifier.size(64.dp),
            tint = MaterialTheme.colorScheme.error
        )
        
        Spacer(Modifier.height(24.dp))
        
        Text(
            "Camera Permission Required",
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineSmall
        )
        
        Spacer(Modifier.height(16.dp))
        
        Text(
            "Camera access is needed to verify your identity through liveness detection.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium
        )
        
        Spacer(Modifier.height(32.dp))
        
        // Tapping the button opens the system permission request again. A grant causes
        // LivenessStep to recompose past its early return and then compose the camera preview.
        KycButton(
            text = "Grant Camera Permission",
            onClick = onRequestPermission
        )
    }
}

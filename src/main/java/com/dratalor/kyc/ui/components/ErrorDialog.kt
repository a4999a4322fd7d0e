/*
 * Turns raw error text, whether plain text or a JSON response body, into a friendly title,
 * message, suggestion and icon, and shows them in a Compose dialog. parseError lowercases the text
 * and tests it against an ordered chain of substring rules, and the first rule that matches picks
 * the ErrorType. Text that matches no rule gets the GENERIC type, whose message comes from
 * extractJsonMessage or cleanErrorMessage. ErrorDialog parses the error on every composition,
 * springs the icon scale from 0 to 1, and hands the result to ErrorDialogContent inside a Card in
 * a Dialog.
 */
package com.dratalor.kyc.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BlurOn
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.EventBusy
import androidx.compose.material.icons.outlined.Face
import androidx.compose.material.icons.outlined.FaceRetouchingOff
import androidx.compose.material.icons.outlined.Fingerprint
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material.icons.outlined.PanTool
import androidx.compose.material.icons.outlined.PersonOff
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.dratalor.kyc.ui.theme.surface

// ================================================================================
// ERROR DIALOG - User-friendly error popups
// ================================================================================

/**
 * Parses raw error messages and returns user-friendly ErrorInfo
 */
fun parseError(rawError: String?): ErrorInfo {
    // A null error skips every rule and returns ErrorInfo with its default values.
    if (rawError == null) return ErrorInfo()

    // Every rule tests this lowercased copy, so matching ignores case but must match spacing
    // exactly. For example, {"Status":"REJECTED"} matches the "status":"rejected" rule, but
    // "status": "rejected" with a space after the colon does not.
    val lowerError = rawError.lowercase()
    
    // Try to extract actual message from JSON if present
    val extractedMessage = extractJsonMessage(rawError)
    
    // when returns the first branch whose condition is true, so order decides overlaps. "Request
    // timeout (500)" reaches the network branch before the server branch and becomes
    // NETWORK_ERROR. "Fingerprint not recognized" skips this first branch because of its "finger"
    // exclusion and lands in FINGERPRINT_FAILED.
    return when {
        // Face not recognized (login failed)
        lowerError.contains("face not recognized") ||
        lowerError.contains("authentication failed") ||
        lowerError.contains("not recognized") && !lowerError.contains("finger") && !lowerError.contains("gesture") ||
        lowerError.contains("\"status\":\"rejected\"") ||
        (lowerError.contains("confidence\":0.0") || lowerError.contains("\"success\":false") && lowerError.contains("face")) &&
            listOf("no face", "face_detected\":false", "face not found", "multiple faces", "too many faces",
                "more than one face", "liveness", "spoof", "not live").none { lowerError.contains(it) } -> {
            // The none() exclusion list applies only to the parenthesised confidence/success
            // group, not to the alternatives above it. So "authentication failed: no face" still
            // lands here, while {"success":false} that also mentions "face" and "no face" falls
            // through to later branches.
            ErrorInfo(
                type = ErrorType.FACE_NOT_RECOGNIZED,
                title = "Face Not Recognized",
                message = "We couldn't match your face with any registered account.",
                suggestion = "Please ensure you're in good lighting, look directly at the camera, and try again. Make sure you're using the same account you registered with.",
                icon = Icons.Outlined.FaceRetouchingOff
            )
        }
        
        // Face mismatch (face doesn't match ID)
        lowerError.contains("face") && lowerError.contains("mismatch") ||
        lowerError.contains("face") && lowerError.contains("match") && lowerError.contains("fail") ||
        lowerError.contains("face_match") && lowerError.contains("false") -> {
            // The conditions rely on && binding tighter than ||, so each &&-group is tested as one
            // unit. The checks are plain substring tests, so the scan branch's "id" also matches
            // inside words such as "valid" or "provide"; the expiry branch takes "id" as a word.
            ErrorInfo(
                type = ErrorType.FACE_MISMATCH,
                title = "Face Doesn't Match",
                message = "Your face doesn't match the photo on your ID document.",
                suggestion = "Ensure your face is clearly visible, remove glasses or hats, and try again. Make sure you're using your own ID document.",
                icon = Icons.Outlined.FaceRetouchingOff
            )
        }
        
        // Liveness check failed (spoofing/fake)
        lowerError.contains("liveness") && lowerError.contains("fail") ||
        lowerError.contains("liveness_detected\":false") ||
        lowerError.contains("spoof") ||
        lowerError.contains("not live") -> {
            // "spoof" or "not live" anywhere is enough on its own, while "liveness" also needs
            // "fail". The first branch excludes these words from its JSON test, so such bodies can
            // reach this branch.
            ErrorInfo(
                type = ErrorType.LIVENESS_FAILED,
                title = "Liveness Check Failed",
                message = "We couldn't verify that you're a real person.",
                suggestion = "Look directly at the camera, blink naturally, and avoid holding up photos or screens. Good lighting helps!",
                icon = Icons.Outlined.Face
            )
        }
        
        // No face detected
        lowerError.contains("no face detected") ||
        lowerError.contains("face_detected\":false") ||
        lowerError.contains("no face") ||
        lowerError.contains("face not found") -> {
            // Reached only when no earlier branch matched. A message like "no face detected,
            // liveness failed" therefore shows the liveness dialog instead.
            ErrorInfo(
                type = ErrorType.FACE_NOT_DETECTED,
                title = "No Face Detected",
                message = "We couldn't detect a face in the camera view.",
                suggestion = "Position your face within the oval guide, ensure nothing is blocking your face, and keep still.",
                icon = Icons.Outlined.PersonOff
            )
        }
        
        // ID scan/document processing failed
        lowerError.contains("scan") && lowerError.contains("fail") ||
        lowerError.contains("ocr") && lowerError.contains("fail") ||
        lowerError.contains("id") && lowerError.contains("processing") && lowerError.contains("fail") ||
        lowerError.contains("document") && lowerError.contains("fail") ||
        lowerError.contains("could not read") ||
        lowerError.contains("unable to extract") -> {
            // This branch runs before the expiry branch. So "document verification failed:
            // expired" becomes ID_SCAN_FAILED, because it contains both "document" and "fail".
            ErrorInfo(
                type = ErrorType.ID_SCAN_FAILED,
                title = "ID Scan Failed",
                message = "We couldn't read your ID document.",
                suggestion = "Place your ID on a flat surface with good lighting. Ensure all text is clearly visible and avoid glare or shadows.",
                icon = Icons.Outlined.CreditCard
            )
        }
        
        // ID Expired
        lowerError.contains("expired") && Regex("\\bid\\b").containsMatchIn(lowerError) ||
        lowerError.contains("document") && lowerError.contains("expired") ||
        lowerError.contains("expiry") && lowerError.contains("past") -> {
            // The \b boundaries make "id" count only as a whole word here. "ID expired" matches,
            // but "invalid token expired" does not, and "session expired" falls through to
            // SESSION_EXPIRED.
            ErrorInfo(
                type = ErrorType.ID_EXPIRED,
                title = "ID Document Expired",
                message = "Your ID document has expired.",
                suggestion = "Please use a valid, non-expired ID document to complete registration.",
                icon = Icons.Outlined.EventBusy
            )
        }
        
        // Image quality issues
        lowerError.contains("quality") ||
        lowerError.contains("blurry") ||
        lowerError.contains("blur") ||
        lowerError.contains("unclear") ||
        lowerError.contains("low resolution") -> {
            // Any mention of "quality" lands here ahead of the lighting branch. For example, "low
            // light quality" becomes IMAGE_QUALITY_POOR, not POOR_LIGHTING.
            ErrorInfo(
                type = ErrorType.IMAGE_QUALITY_POOR,
                title = "Image Quality Issue",
                message = "The captured image is too blurry or unclear.",
                suggestion = "Hold your device steady, ensure good lighting, and keep the subject in focus. Clean the camera lens if needed.",
                icon = Icons.Outlined.BlurOn
            )
        }
        
        // Lighting issues
        lowerError.contains("lighting") ||
        lowerError.contains("too dark") ||
        lowerError.contains("too bright") ||
        lowerError.contains("low light") -> {
            // Only these four phrases select lighting; a word like "dark" on its own does not.
            ErrorInfo(
                type = ErrorType.POOR_LIGHTING,
                title = "Poor Lighting",
                message = "The lighting conditions are not optimal.",
                suggestion = "Move to a well-lit area with even lighting. Avoid direct sunlight, shadows, or backlighting.",
                icon = Icons.Outlined.LightMode
            )
        }
        
        // Multiple faces
        lowerError.contains("multiple faces") ||
        lowerError.contains("too many faces") ||
        lowerError.contains("more than one face") -> {
            // These same phrases are excluded from the first branch's JSON test so that such
            // responses can fall through this far.
            ErrorInfo(
                type = ErrorType.MULTIPLE_FACES,
                title = "Multiple Faces Detected",
                message = "More than one face was detected in the camera view.",
                suggestion = "Please ensure only your face is visible in the camera frame.",
                icon = Icons.Outlined.Groups
            )
        }
        
        // Fingerprint processing failed
        lowerError.contains("fingerprint") && 
            (lowerError.contains("failed") || lowerError.contains("not match") || lowerError.contains("mismatch") ||
                lowerError.contains("not recognized")) -> {
            // This is the only specific branch that shows server text. {"error":"Fingerprint
            // mismatch"} displays "Fingerprint mismatch" as is, while plain text gets the fixed
            // fallback sentence.
            ErrorInfo(
                type = ErrorType.FINGERPRINT_FAILED,
                title = "Fingerprint Issue",
                message = extractedMessage ?: "Fingerprint processing failed.",
                suggestion = "Clean your finger and the camera lens, then try again. Press firmly but gently, and keep your finger still during capture.",
                icon = Icons.Outlined.Fingerprint
            )
        }
        
        // Finger count mismatch (hand gesture)
        lowerError.contains("finger count") ||
        lowerError.contains("gesture") ||
        lowerError.contains("wrong finger") ||
        lowerError.contains("finger") && lowerError.contains("show") ||
        lowerError.contains("detected_fingers") -> {
            // The fingerprint branch is tested first, so text containing "fingerprint" and
            // "failed" never reaches this branch even if it also says "show". "show 3 fingers"
            // matches through the "finger" and "show" pair.
            ErrorInfo(
                type = ErrorType.FINGER_COUNT_MISMATCH,
                title = "Wrong Finger Count",
                message = "The number of fingers detected doesn't match the challenge.",
                suggestion = "Hold your hand steady with the correct number of fingers extended. Keep your hand at a comfortable distance from the camera.",
                icon = Icons.Outlined.PanTool
            )
        }
        
        // Camera errors
        lowerError.contains("camera") && lowerError.contains("fail") ||
        lowerError.contains("camera") && lowerError.contains("error") ||
        lowerError.contains("capture failed") ||
        lowerError.contains("couldn't capture") -> {
            // "camera" alone is not enough; it must come with "fail" or "error", unless the text
            // has one of the two capture phrases.
            ErrorInfo(
                type = ErrorType.CAMERA_ERROR,
                title = "Camera Error",
                message = "There was a problem with the camera.",
                suggestion = "Make sure no other apps are using the camera. Try closing and reopening the app.",
                icon = Icons.Outlined.CameraAlt
            )
        }
        
        // Network errors
        lowerError.contains("network") || 
        lowerError.contains("connection") ||
        lowerError.contains("timeout") ||
        lowerError.contains("failed to connect") ||
        lowerError.contains("no internet") ||
        lowerError.contains("unreachable") ||
        lowerError.contains("sockettimeout") ||
        lowerError.contains("unknownhost") -> {
            // These are broad words; any text that mentions "connection" and was not claimed by an
            // earlier branch is reported as a connection error.
            ErrorInfo(
                type = ErrorType.NETWORK_ERROR,
                title = "Connection Error",
                message = "We couldn't connect to the server.",
                suggestion = "Check your internet connection and try again. If the problem persists, the server may be temporarily unavailable.",
                icon = Icons.Outlined.WifiOff
            )
        }
        
        // Session errors
        lowerError.contains("session") && 
            (lowerError.contains("expired") || lowerError.contains("invalid") || lowerError.contains("not found")) -> {
            // "session" must appear with one of the three qualifiers. "session started" alone
            // falls through to the server or generic branch.
            ErrorInfo(
                type = ErrorType.SESSION_EXPIRED,
                title = "Session Expired",
                message = "Your verification session has expired.",
                suggestion = "Please restart the process from the beginning.",
                icon = Icons.Outlined.Timer
            )
        }
        
        // Server errors
        lowerError.contains("server error") ||
        lowerError.contains("500") ||
        lowerError.contains("internal error") ||
        lowerError.contains("service unavailable") ||
        lowerError.contains("503") -> {
            // The status codes are bare substring tests, so any digit run that contains them, such
            // as "id 15003", also selects this branch.
            ErrorInfo(
                type = ErrorType.SERVER_ERROR,
                title = "Server Error",
                message = "The server encountered an error.",
                suggestion = "Please try again in a few moments. If the problem persists, contact support.",
                icon = Icons.Outlined.Cloud
            )
        }
        
        // Generic/unknown errors - try to show cleaner message
        else -> {
            // When the text has no "message" or "error" string field, cleanErrorMessage supplies
            // either a fixed sentence for JSON-looking text or the raw text, cut to 100
            // characters.
            ErrorInfo(
                type = ErrorType.GENERIC,
                title = "Something Went Wrong",
                message = extractedMessage ?: cleanErrorMessage(rawError),
                suggestion = "Please try again. If the problem continues, contact support.",
                icon = Icons.Outlined.ErrorOutline
            )
        }
    }
}

/**
 * Extracts the "message" or "error" field from a JSON error response
 */
private fun extractJsonMessage(rawError: String): String? {
    // Try to find "message":"..." in JSON
    val messagePattern = "\"message\"\\s*:\\s*\"([^\"]+)\"".toRegex()
    // find returns the leftmost match only. Because "message" is searched before "error",
    // {"error":"x","message":"Bad token"} yields "Bad token" whatever the field order.
    val matchResult = messagePattern.find(rawError)
    if (matchResult != null) {
        // Group 1 is the text between the quotes. [^"]+ stops at the first quote, even an escaped
        // one, and an empty value "" never matches because + needs at least one character.
        return matchResult.groupValues[1]
    }
    
    // Try to find "error":"..." in JSON
    val errorPattern = "\"error\"\\s*:\\s*\"([^\"]+)\"".toRegex()
    // Used only when no non-empty "message" string field exists; numeric or object values for
    // "error" do not match.
    val errorMatch = errorPattern.find(rawError)
    if (errorMatch != null) {
        return errorMatch.groupValues[1]
    }
    
    // Null tells callers that no field was found, so they fall back to their own wording.
    return null
}

/**
 * Cleans up raw error message for user display
 */
private fun cleanErrorMessage(rawError: String): String {
    // Both regexes are compiled again on each call.
    val messagePattern = "\"message\"\\s*:\\s*\"([^\"]+)\"".toRegex()
    val errorPattern = "\"error\"\\s*:\\s*\"([^\"]+)\"".toRegex()
    val messageMatch = messagePattern.find(rawError)
    val errorMatch = errorPattern.find(rawError)
    // A "message" match takes priority over an "error" match.
    return when {
        messageMatch != null -> messageMatch.groupValues[1]
        errorMatch != null -> errorMatch.groupValues[1]
        // A JSON string without a readable message
        rawError.startsWith("{") -> "An unexpected error occurred."
        // Non-JSON text longer than 100 characters is cut. A 150-character string becomes its
        // first 100 characters plus "...", 103 in all, while text of 100 characters or fewer is
        // returned unchanged.
        rawError.length > 100 -> rawError.take(100) + "..."
        else -> rawError
    }
}

/**
 * Error Dialog Component
 * 
 * Shows a user-friendly version of a raw error message,
 * with an optional retry action.
 */
@Composable
fun ErrorDialog(
    error: String?,
    onDismiss: () -> Unit,
    onRetry: (() -> Unit)? = null
) {
    // A null error draws nothing, so the caller shows or hides the dialog through this value.
    // Leaving composition drops the remembered Animatable, so the next error starts its icon again
    // from 0.
    if (error == null) return
    
    // Not remembered, so the rule chain runs again on every recomposition.
    val errorInfo = parseError(error)
    
    // Animation for the icon
    val iconScale = remember { Animatable(0f) }
    
    // Keyed on the error string: a new string restarts the effect, but if the dialog stayed shown
    // the Animatable is already at 1f, so no visible animation replays.
    LaunchedEffect(error) {
        // A medium-bouncy spring is underdamped, so the scale overshoots past 1 before settling,
        // and the low stiffness makes that slow.
        iconScale.animateTo(
            targetValue = 1f,
            animationSpec = spring(
                dampingRatio = Spring.DampingRatioMediumBouncy,
                stiffness = Spring.StiffnessLow
            )
        )
    }
    
    // A back press or an outside tap calls onDismiss only; the dialog stays until the caller sets
    // error to null.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true
        )
    ) {
        // The card fills the dialog width minus 16dp on each side and takes the theme's surface
        // colour.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
        ) {
            // Hands over the Animatable object itself rather than its current value, and forwards
            // onRetry unchanged, including null when no retry is offered.
            ErrorDialogContent(
                iconScale = iconScale,
                errorInfo = errorInfo,
                onRetry = onRetry,
                onDismiss = onDismiss
            )
        }
    }
}

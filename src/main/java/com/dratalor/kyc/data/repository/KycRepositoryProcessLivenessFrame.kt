package com.dratalor.kyc.data.repository

import android.graphics.Bitmap
import android.util.Log
import com.dratalor.kyc.data.KycException
import com.dratalor.kyc.data.api.models.LivenessResponse
import com.dratalor.kyc.util.ImageUtils

// ── Liveness ──

/**
 * Process a single camera frame during liveness detection.
 *
 * The frame is sent as JPEG and the server answers with a [LivenessResponse]
 * reporting face detection and liveness for the submitted frame.
 *
 * @param sessionId The session ID.
 * @param frame The camera frame bitmap.
 * @return [Result] wrapping [LivenessResponse] on success.
 */
internal suspend fun KycRepository.processLivenessFrame(
    sessionId: String,
    frame: Bitmap
): Result<LivenessResponse> {
    return try {
        // The bitmap dimensions are logged before encoding so they can be compared with the
        // encoded byte count logged below.
        Log.d("KycRepository", "Processing liveness frame for session=$sessionId, bitmap=${frame.width}x${frame.height}")

        val frameBytes = ImageUtils.bitmapToJpegBytes(frame, quality = 85)
        Log.d("KycRepository", "Frame converted to ${frameBytes.size} bytes")

        // Build multipart parts
        val frameBody = createImagePart("frame", frameBytes, "frame.jpg")
        val sessionIdBody = sessionId.toPlainTextBody()

        // Execute request
        val response = api.processLivenessFrame(sessionIdBody, frameBody)
        Log.d("KycRepository", "Liveness response: code=${response.code()}")

        // A 2xx with no body counts as failure, not as an empty success.
        if (response.isSuccessful && response.body() != null) {
            val body = response.body()!!
            Log.d("KycRepository", "Liveness: faceDetected=${body.faceDetected}, livenessDetected=${body.livenessDetected}")
            Result.success(body)
        } else {
            // The raw error body becomes the message as is. The fixed text applies only when there
            // is no error body, so an empty error body gives an empty message.
            val error = response.errorBody()?.string() ?: "Liveness processing failed"
            Log.e("KycRepository", "Liveness failed: $error")
            // All non-success outcomes surface as a liveness error, never as an authentication
            // error.
            Result.failure(KycException.LivenessError(error))
        }
    } catch (e: Exception) {
        Log.e("KycRepository", "processLivenessFrame exception: ${e.message}", e)
        Result.failure(KycException.from(e))
    }
}

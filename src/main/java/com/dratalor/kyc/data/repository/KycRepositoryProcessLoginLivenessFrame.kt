/*
 * Compresses a login-session camera frame to JPEG, sends it with the session ID as multipart
 * parts, and wraps the server's liveness analysis or any failure in a Result.
 */
package com.dratalor.kyc.data.repository

import android.graphics.Bitmap
import android.util.Log
import com.dratalor.kyc.data.KycException
import com.dratalor.kyc.data.api.models.LivenessResponse
import com.dratalor.kyc.util.ImageUtils

/** Submit a single liveness frame for a login session and return the frame analysis. */
internal suspend fun KycRepository.processLoginLivenessFrame(
    frame: Bitmap,
    loginSessionId: String
): Result<LivenessResponse> {
    return try {
        val frameBytes = ImageUtils.bitmapToJpegBytes(frame, 85)
        val frameBody = createImagePart("frame", frameBytes, "frame.jpg")
        val sessionIdBody = loginSessionId.toPlainTextBody()
        val response = api.processLoginLivenessFrame(sessionIdBody, frameBody)
        // Success needs both a 2xx status and a non-null body; otherwise a LivenessError with a
        // fixed message is returned, without reading the error body.
        if (response.isSuccessful && response.body() != null) Result.success(response.body()!!)
        else Result.failure(KycException.LivenessError("Liveness processing failed"))
    } catch (e: Exception) {
        // Errors thrown while encoding or sending are logged and converted by KycException.from
        // rather than thrown to the caller.
        Log.e("KycRepository", "processLoginLivenessFrame exception: ${e.message}", e)
        Result.failure(KycException.from(e))
    }
}

package com.dratalor.kyc.data.repository

import android.graphics.Bitmap
import android.util.Log
import com.dratalor.kyc.data.KycException
import com.dratalor.kyc.data.api.models.FingerprintResponse
import com.dratalor.kyc.util.ImageUtils

// ── Fingerprint ──

/**
 * Upload a fingerprint image.
 *
 * The upload counts as successful only when [FingerprintResponse.success] is true.
 *
 * @param sessionId The session ID.
 * @param fingerprint A bitmap of the captured fingerprint.
 * @return [Result] wrapping [FingerprintResponse] on success.
 */
internal suspend fun KycRepository.uploadFingerprint(
    sessionId: String,
    fingerprint: Bitmap
): Result<FingerprintResponse> {
    return try {
        Log.d("KycRepository", "Uploading fingerprint for session=$sessionId")
        val sessionIdBody = sessionId.toPlainTextBody()
        // The multipart field is "fingerprint_image", at quality 95, the highest of these uploads.
        val imageBody = createImagePart("fingerprint_image", ImageUtils.bitmapToJpegBytes(fingerprint, 95), "fingerprint.jpg")

        val response = api.uploadFingerprint(sessionIdBody, imageBody)
        Log.d("KycRepository", "Fingerprint upload response: code=${response.code()}")

        if (response.isSuccessful && response.body() != null) {
            val body = response.body()!!
            // A 2xx with a body is not enough; the body's success flag must also be true.
            if (body.success) {
                Log.d("KycRepository", "Fingerprint enrolled successfully")
                Result.success(body)
            } else {
                // The server's error text is preferred, with a generic retry message when it is
                // null.
                val error = body.error ?: "Fingerprint enrollment failed. Please try again."
                Result.failure(KycException.FingerprintError(error))
            }
        } else {
            // HTTP failures and empty bodies share one fixed message, and the error body is not
            // read.
            Result.failure(KycException.FingerprintError("Fingerprint upload failed. Please try again."))
        }
    } catch (e: Exception) {
        Log.e("KycRepository", "uploadFingerprint exception: ${e.message}", e)
        Result.failure(KycException.from(e))
    }
}

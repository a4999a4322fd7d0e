package com.dratalor.kyc.data.repository

import android.graphics.Bitmap
import android.util.Log
import com.dratalor.kyc.data.KycException
import com.dratalor.kyc.data.api.models.FaceLoginResponse
import com.dratalor.kyc.util.ImageUtils

// ── Face Login ──

/**
 * Perform face-based login by sending the provided [faceImage] for the
 * session [loginSessionId].
 *
 * The image is sent in the multipart field "image".
 *
 * @param loginSessionId The login session ID.
 * @param securityLevel  Security level sent with the request.
 * @param faceImage      Captured face bitmap.
 * @return [Result] wrapping [FaceLoginResponse] on success.
 */
internal suspend fun KycRepository.faceLogin(
    loginSessionId: String,
    securityLevel: String,
    faceImage: Bitmap
): Result<FaceLoginResponse> {
    return try {
        Log.d("KycRepository", "Performing face login for session=$loginSessionId, securityLevel=$securityLevel")

        val sessionIdPart = loginSessionId.toPlainTextBody()
        val securityLevelPart = securityLevel.toPlainTextBody()
        // The face image is encoded at JPEG quality 90. Liveness frames use 85 and fingerprints
        // use 95.
        val imagePart = createImagePart("image", ImageUtils.bitmapToJpegBytes(faceImage, 90), "face.jpg")

        val response = api.faceLogin(
            loginSessionId = sessionIdPart,
            securityLevel = securityLevelPart,
            image = imagePart
        )
        Log.d("KycRepository", "Face login response: code=${response.code()}")

        when {
            response.isSuccessful && response.body() != null -> {
                // Non-null is asserted only after the check above.
                Result.success(response.body()!!)
            }
            else -> {
                val bodyStr = response.errorBody()?.string() ?: ""
                Log.e("KycRepository", "Face login failed: $bodyStr")
                // The message falls back in order: body error, body message, raw error body, then
                // a fixed text. An empty error body therefore yields "Face login failed".
                val errorMsg = response.body()?.error
                    ?: response.body()?.message
                    ?: bodyStr.ifEmpty { "Face login failed" }
                // Every non-success outcome, including a 2xx with no body, is reported as an
                // authentication error.
                Result.failure(KycException.AuthenticationError(errorMsg))
            }
        }
    } catch (e: Exception) {
        Log.e("KycRepository", "faceLogin exception: ${e.message}", e)
        // Exceptions are mapped into a failed Result, not rethrown, so callers only inspect the
        // Result.
        Result.failure(KycException.from(e))
    }
}

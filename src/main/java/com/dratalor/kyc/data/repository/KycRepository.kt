package com.dratalor.kyc.data.repository

import android.graphics.Bitmap
import android.util.Log
import com.dratalor.kyc.data.KycException
import com.dratalor.kyc.data.api.models.FourFingerprintResponse
import com.dratalor.kyc.data.api.models.IdOcrResponse
import com.dratalor.kyc.data.api.models.FingerVerifyResponse
import com.dratalor.kyc.util.ImageUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class KycRepository {


    /**
     * Builds a multipart request from the session id and four finger images. A null bitmap still
     * yields a part under the same field name, so all four fields are always sent.
     */
    suspend fun uploadFourFingerprints(
        sessionId: String,
        indexImage: Bitmap?,
        middleImage: Bitmap?,
        ringImage: Bitmap?,
        littleImage: Bitmap?
    ): Result<FourFingerprintResponse> = withContext(Dispatchers.IO) {
        // Any exception thrown inside, including encoding or network errors, is returned as a
        // failed Result mapped by KycException.from rather than thrown to the caller.
        try {
            Log.d("KycRepository", "Uploading 4 fingerprints for session=$sessionId")

            val sidPart = toPlainTextBody(sessionId)

            // Convert each bitmap to a Retrofit Part, or create empty part if null
            val indexPart = indexImage?.let {
                // Fingerprints are encoded at JPEG quality 95, higher than the 90 used for ID
                // photos and challenge frames.
                createImagePart("index_image", ImageUtils.bitmapToJpegBytes(it, 95), "index.jpg")
            } ?: createEmptyImagePart("index_image")

            val middlePart = middleImage?.let {
                createImagePart("middle_image", ImageUtils.bitmapToJpegBytes(it, 95), "middle.jpg")
            } ?: createEmptyImagePart("middle_image")

            val ringPart = ringImage?.let {
                createImagePart("ring_image", ImageUtils.bitmapToJpegBytes(it, 95), "ring.jpg")
            } ?: createEmptyImagePart("ring_image")

            val littlePart = littleImage?.let {
                createImagePart("little_image", ImageUtils.bitmapToJpegBytes(it, 95), "little.jpg")
            } ?: createEmptyImagePart("little_image")

            val response = api.uploadFourFingerprints(
                sessionId = sidPart,
                indexImage = indexPart,
                middleImage = middlePart,
                ringImage = ringPart,
                littleImage = littlePart
            )
            Log.d("KycRepository", "4-finger upload response: code=${response.code()}")

            // A 2xx reply with no body counts as failure. A body whose success flag is false gives
            // its own error text, or a default if that is null.
            if (response.isSuccessful && response.body() != null) {
                val body = response.body()!!
                if (body.success) {
                    Log.d("KycRepository", "4-finger enrollment success: ${body.fingerprintsEnrolled} enrolled")
                    Result.success(body)
                } else {
                    Result.failure(KycException.FingerprintError(body.error ?: "4-finger enrollment failed"))
                }
            } else {
                Result.failure(KycException.FingerprintError("4-finger upload failed. Please try again."))
            }
        } catch (e: Exception) {
            Log.e("KycRepository", "uploadFourFingerprints exception: ${e.message}", e)
            Result.failure(KycException.from(e))
        }
    }

    /**
     * Upload front and back photos of an ID document to the backend.
     */
    suspend fun uploadIdBothSides(
        sessionId: String,
        idFront: Bitmap,
        idBack: Bitmap
    ): Result<IdOcrResponse> = withContext(Dispatchers.IO) {
        try {
            Log.d("KycRepository", "Uploading ID documents for session=$sessionId")

            val sidPart   = toPlainTextBody(sessionId)
            val frontPart = createImagePart(
                "image_front",
                ImageUtils.bitmapToJpegBytes(idFront, 90),
                "id_front.jpg"
            )
            val backPart  = createImagePart(
                "image_back",
                ImageUtils.bitmapToJpegBytes(idBack, 90),
                "id_back.jpg"
            )

            val response = api.uploadIdBothSides(
                sessionId  = sidPart,
                imageFront = frontPart,
                imageBack  = backPart
            )
            Log.d("KycRepository", "ID upload response: code=${response.code()}")

            // Success needs both a 2xx status and success == true in the body. Otherwise the
            // message is taken from the body's error, then the raw error body, then a fixed
            // default.
            if (response.isSuccessful && response.body()?.success == true) {
                Log.d("KycRepository", "ID upload success: ${response.body()?.idData?.fullName}")
                Result.success(response.body()!!)
            } else {
                val errorMsg = response.body()?.error
                    ?: response.errorBody()?.string()
                    ?: "ID processing failed"
                Log.e("KycRepository", "ID upload failed: $errorMsg")
                Result.failure(KycException.IdScanError(errorMsg))
            }
        } catch (e: Exception) {
            Log.e("KycRepository", "uploadIdBothSides exception: ${e.message}", e)
            Result.failure(KycException.from(e))
        }
    }

    suspend fun verifyFingerChallenge(
        frame: Bitmap,
        loginSessionId: String
    ): Result<FingerVerifyResponse> = withContext(Dispatchers.IO) {
        try {
            val frameBytes = ImageUtils.bitmapToJpegBytes(frame, 90)
            val framePart  = createImagePart("frame", frameBytes, "finger.jpg")
            val sessionPart = toPlainTextBody(loginSessionId)

            val response = api.verifyFingerChallenge(
                sessionId = sessionPart,
                frame     = framePart
            )

            // Only the HTTP status and a non-null body are checked here. The body's own result is
            // passed back as is, so the caller must interpret it.
            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!)
            } else {
                Result.failure(
                    KycException.UnknownError(
                        "Finger verification failed. Please show the correct number of fingers."
                    )
                )
            }
        } catch (e: Exception) {
            Log.e("KycRepository", "verifyFingerChallenge exception: ${e.message}", e)
            Result.failure(KycException.from(e))
        }
    }

}

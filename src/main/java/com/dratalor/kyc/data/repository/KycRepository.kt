/*
 * Wraps the KYC backend for signup and login. Each suspend method switches to Dispatchers.IO,
 * turns strings into text/plain bodies and bitmaps into JPEG multipart parts, calls the matching
 * KycApiService endpoint and folds the outcome into a Result instead of throwing. The ID returned
 * by startSession is passed to the signup calls for liveness, ID upload and fingerprint
 * enrollment. The ID from startLoginSession is passed to the login liveness, face login, finger
 * challenge and fingerprint verification calls. The repository holds no state besides the injected
 * api, so calls are independent and ordering is left to callers. How much of a response counts as
 * success differs from method to method.
 */
package com.dratalor.kyc.data.repository

import android.graphics.Bitmap
import android.util.Log
import com.dratalor.kyc.data.KycException
import com.dratalor.kyc.data.api.KycApiService
import com.dratalor.kyc.data.api.models.FaceLoginResponse
import com.dratalor.kyc.data.api.models.FingerChallengeResponse
import com.dratalor.kyc.data.api.models.FingerChallengeStartRequest
import com.dratalor.kyc.data.api.models.FingerVerifyResponse
import com.dratalor.kyc.data.api.models.FingerprintResponse
import com.dratalor.kyc.data.api.models.FingerprintVerifyResponse
import com.dratalor.kyc.data.api.models.FourFingerprintResponse
import com.dratalor.kyc.data.api.models.IdOcrResponse
import com.dratalor.kyc.data.api.models.LivenessResponse
import com.dratalor.kyc.util.ImageUtils
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Repository for KYC operations.
 * Handles API communication and data transformation.
 */
@Singleton
class KycRepository @Inject constructor(
    internal val api: KycApiService
) {
    /**
     * Holds the single log tag shared by every Log call in this class.
     */
    companion object {
        private const val TAG = "KycRepository"
    }

    // ============== Session Management ==============

    /**
     * Start a new signup session.
     * 
     * @return Session ID on success
     */
    suspend fun startSession(): Result<String> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Starting KYC session...")
            
            val response = api.startSession()
            
            // Logs the whole response body, including the new session ID, at debug level.
            Log.d(TAG, "startSession response: code=${response.code()}, body=${response.body()}")
            
            // Success needs both a 2xx status and the body's own isSuccessful() check; a null body
            // makes the safe call yield null, which fails the == true test.
            if (response.isSuccessful && response.body()?.isSuccessful() == true) {
                // If the body reports success but sessionId is null, the !! throws here; the catch
                // below turns that into a failure Result.
                val sessionId = response.body()!!.sessionId!!
                Log.d(TAG, "Session started: $sessionId")
                Result.success(sessionId)
            } else {
                // Picks the most specific message available: the body's error field, then the raw
                // error body text, then the fixed fallback.
                val error = response.body()?.error ?: response.errorBody()?.string() ?: "Failed to start session"
                Log.e(TAG, "startSession failed: $error")
                Result.failure(KycException.SessionError(error))
            }
        } catch (e: Exception) {
            // Any exception from the call, encoding or parsing becomes a failure Result through
            // KycException.from, so callers only ever inspect the Result.
            Log.e(TAG, "startSession exception: ${e.message}", e)
            Result.failure(KycException.from(e))
        }
    }

    /**
     * Start a login session.
     * 
     * @param securityLevel Security level; not sent to the backend when starting the session
     * @return Login session ID on success
     */
    suspend fun startLoginSession(securityLevel: String = "standard"): Result<String> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Starting login session...")
            
            val response = api.startLoginSession()
            
            // Same two-level success test as startSession, but the login session endpoint is
            // called with no arguments.
            if (response.isSuccessful && response.body()?.isSuccessful() == true) {
                val loginSessionId = response.body()!!.sessionId!!
                Log.d(TAG, "Login session started: $loginSessionId")
                Result.success(loginSessionId)
            } else {
                // Unlike startSession, there is no fallback to the raw error body here, so a
                // non-2xx reply without a parsed body yields the fixed message.
                val error = response.body()?.error ?: "Failed to start login session"
                Log.e(TAG, "startLoginSession failed: $error")
                Result.failure(KycException.SessionError(error))
            }
        } catch (e: Exception) {
            Log.e(TAG, "startLoginSession exception: ${e.message}", e)
            Result.failure(KycException.from(e))
        }
    }

    // ============== Liveness / Face Detection ==============

    /**
     * Submit a frame for liveness check.
     * 
     * @param sessionId Session ID
     * @param frame Bitmap frame with face
     * @return LivenessResponse with progress
     */
    suspend fun processLivenessFrame(
        sessionId: String,
        frame: Bitmap
    ): Result<LivenessResponse> = withContext(Dispatchers.IO) {
        try {
            val sessionIdBody = sessionId.toPlainTextBody()
            // This upload encodes at JPEG quality 95. The part name "frame" is the form field
            // name the API reads.
            val framePart = createImagePart("frame", ImageUtils.bitmapToJpegBytes(frame, 95), "frame.jpg")

            val response = api.processLivenessFrame(sessionIdBody, framePart)

            // Any non-null body on a 2xx reply is returned as success; judging liveness progress
            // or rejection from its fields is left to the caller.
            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!)
            } else {
                // On a non-2xx reply the server's message is dropped and a generic UnknownError is
                // returned.
                Result.failure(KycException.UnknownError("Failed to process liveness frame"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "processLivenessFrame exception: ${e.message}", e)
            Result.failure(KycException.from(e))
        }
    }

    /**
     * Submit a frame for liveness check during LOGIN.
     * 
     * @param loginSessionId Login session ID
     * @param frame Bitmap frame with face
     * @return LivenessResponse with progress
     */
    suspend fun processLoginLivenessFrame(
        loginSessionId: String,
        frame: Bitmap
    ): Result<LivenessResponse> = withContext(Dispatchers.IO) {
        try {
            val loginSessionIdBody = loginSessionId.toPlainTextBody()
            val framePart = createImagePart("frame", ImageUtils.bitmapToJpegBytes(frame, 95), "frame.jpg")

            // Mirrors processLivenessFrame but posts to the login liveness endpoint with the login
            // session ID.
            val response = api.processLoginLivenessFrame(loginSessionIdBody, framePart)

            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!)
            } else {
                Result.failure(KycException.UnknownError("Failed to process login liveness frame"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "processLoginLivenessFrame exception: ${e.message}", e)
            Result.failure(KycException.from(e))
        }
    }

    // ============== Finger Challenge (for fingerprint login) ==============

    /**
     * Start a finger challenge after successful face login.
     * 
     * @param loginSessionId The login session ID
     * @return FingerChallengeResponse with required finger
     */
    suspend fun startFingerChallenge(loginSessionId: String): Result<FingerChallengeResponse> = withContext(Dispatchers.IO) {
        try {
            // The challenge start is sent as a request object with the login session ID, not as
            // multipart form data.
            val request = FingerChallengeStartRequest(loginSessionId)
            val response = api.startFingerChallenge(request)
            
            // Requires the body's success flag to be true, so a 2xx reply with success false falls
            // to the error branch and carries the server's error text.
            if (response.isSuccessful && response.body()?.success == true) {
                Result.success(response.body()!!)
            } else {
                val error = response.body()?.error ?: "Failed to start finger challenge"
                Result.failure(KycException.UnknownError(error))
            }
        } catch (e: Exception) {
            Log.e(TAG, "startFingerChallenge exception: ${e.message}", e)
            Result.failure(KycException.from(e))
        }
    }

    /**
     * Verify a finger challenge after capturing fingerprint.
     * 
     * @param loginSessionId The login session ID
     * @param frame The captured fingerprint image
     * @return FingerVerifyResponse with the verification result
     */
    suspend fun verifyFingerChallenge(
        loginSessionId: String,
        frame: Bitmap
    ): Result<FingerVerifyResponse> = withContext(Dispatchers.IO) {
        try {
            val loginSessionIdBody = loginSessionId.toPlainTextBody()
            // Sends the image under the form field fingerprint_image at quality 95, unlike the
            // (frame, loginSessionId) overload below, which uses the field frame at quality 90.
            val fingerprintPart = createImagePart("fingerprint_image", ImageUtils.bitmapToJpegBytes(frame, 95), "fingerprint.jpg")

            val response = api.verifyFingerChallenge(loginSessionIdBody, fingerprintPart)

            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!)
            } else {
                // Failures here are reported as FingerprintError, which lets callers tell them
                // apart from the UnknownError that the other verifyFingerChallenge overload
                // returns.
                Result.failure(KycException.FingerprintError("Finger challenge verification failed. Please try again."))
            }
        } catch (e: Exception) {
            Log.e(TAG, "verifyFingerChallenge exception: ${e.message}", e)
            Result.failure(KycException.from(e))
        }
    }

    // ============== Document Processing ==============

    /**
     * Upload ID documents and process OCR.
     * 
     * @param sessionId Session ID
     * @param idFront ID document front image
     * @param idBack ID document back image
     * @param faceImage Face image; not sent with the ID upload
     * @return IdOcrResponse with extracted data
     */
    suspend fun uploadIdBothSides(
        sessionId: String,
        idFront: Bitmap,
        idBack: Bitmap,
        faceImage: Bitmap
    ): Result<IdOcrResponse> = withContext(Dispatchers.IO) {
        try {
            val sessionIdBody = sessionId.toPlainTextBody()
            // Uses the field names id_front and id_back; the three-argument overload sends the
            // same images as image_front and image_back.
            val frontPart = createImagePart("id_front", ImageUtils.bitmapToJpegBytes(idFront, 95), "id_front.jpg")
            val backPart = createImagePart("id_back", ImageUtils.bitmapToJpegBytes(idBack, 95), "id_back.jpg")

            val response = api.uploadIdBothSides(sessionIdBody, frontPart, backPart)

            // Any non-null body on a 2xx reply counts as success, even if it reports an OCR
            // failure; the three-argument overload also requires body.success to be true.
            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!)
            } else {
                Result.failure(KycException.UnknownError("Failed to process ID documents"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "uploadIdBothSides exception: ${e.message}", e)
            Result.failure(KycException.from(e))
        }
    }

    // ============== Fingerprint ==============

    /**
     * Upload and enroll fingerprint.
     * 
     * @param sessionId Session ID
     * @param fingerprint Fingerprint image
     * @return FingerprintResponse
     */
    suspend fun uploadFingerprint(
        sessionId: String,
        fingerprint: Bitmap
    ): Result<FingerprintResponse> = withContext(Dispatchers.IO) {
        try {
            val sessionIdBody = sessionId.toPlainTextBody()
            // Enrollment sends a single fingerprint image under fingerprint_image together with
            // the signup session ID.
            val fingerprintPart = createImagePart("fingerprint_image", ImageUtils.bitmapToJpegBytes(fingerprint, 95), "fingerprint.jpg")

            val response = api.uploadFingerprint(sessionIdBody, fingerprintPart)

            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!)
            } else {
                Result.failure(KycException.FingerprintError("Fingerprint upload failed. Please try again."))
            }
        } catch (e: Exception) {
            Log.e(TAG, "uploadFingerprint exception: ${e.message}", e)
            Result.failure(KycException.from(e))
        }
    }

    // ============== Standalone Fingerprint Verification ==============

    /**
     * Verify fingerprint for a specific user (standalone).
     * 
     * @param userId User ID to verify against
     * @param loginSessionId Login session ID
     * @param fingerprint Fingerprint image
     * @return FingerprintVerifyResponse with verification result
     */
    suspend fun verifyFingerprint(
        userId: String,
        loginSessionId: String,
        fingerprint: Bitmap
    ): Result<FingerprintVerifyResponse> = withContext(Dispatchers.IO) {
        try {
            val loginSessionIdBody = loginSessionId.toPlainTextBody()

            val userIdBody = userId.toPlainTextBody()
            val fingerprintPart = createImagePart("fingerprint_image", ImageUtils.bitmapToJpegBytes(fingerprint, 95), "fingerprint.jpg")

            // Arguments are passed in the order login session, user ID, image, matching the order
            // of the api method's parameters.
            val response = api.verifyFingerprint(
                loginSessionIdBody,
                userIdBody,
                fingerprintPart
            )

            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!)
            } else {
                // The server's own error text is not surfaced; every non-2xx reply or null body
                // gets the same retry message.
                Result.failure(KycException.FingerprintError("Fingerprint verification failed. Please try again."))
            }
        } catch (e: Exception) {
            Log.e(TAG, "verifyFingerprint exception: ${e.message}", e)
            Result.failure(KycException.from(e))
        }
    }

    // ============== Face Recognition Login ==============

    /**
     * Login using face recognition.
     * 
     * @param loginSessionId Login session ID
     * @param faceImage Face image
     * @param securityLevel Required security level: "quick" | "standard" | "high"
     * @return FaceLoginResponse with session if successful
     */
    suspend fun faceLogin(
        loginSessionId: String,
        faceImage: Bitmap,
        securityLevel: String = "standard"
    ): Result<FaceLoginResponse> = withContext(Dispatchers.IO) {
        try {
            val loginSessionIdBody = loginSessionId.toPlainTextBody()
            // The security level string is sent unchecked, so any value passed in reaches the
            // backend as-is.
            val securityLevelBody = securityLevel.toPlainTextBody()
            val facePart = createImagePart("face_image", ImageUtils.bitmapToJpegBytes(faceImage, 95), "face.jpg")

            val response = api.faceLogin(loginSessionIdBody, securityLevelBody, facePart)

            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!)
            } else {
                Result.failure(KycException.UnknownError("Face login failed"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "faceLogin exception: ${e.message}", e)
            Result.failure(KycException.from(e))
        }
    }

    /**
     * Enrolls up to four fingers in one request. The request always carries all four form fields:
     * a missing finger is sent as a zero-byte part with an empty filename. For example, with index
     * and middle supplied and ring and little null, two JPEG parts and two empty parts are sent.
     * Success requires a 2xx reply, a non-null body and body.success set to true.
     */
    suspend fun uploadFourFingerprints(
        sessionId: String,
        indexImage: Bitmap?,
        middleImage: Bitmap?,
        ringImage: Bitmap?,
        littleImage: Bitmap?
    ): Result<FourFingerprintResponse> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Uploading 4 fingerprints for session=$sessionId")

            val sidPart = sessionId.toPlainTextBody()

            // Convert each bitmap to a Retrofit Part, or create empty part if null
            val indexPart = indexImage?.let {
                // Fingerprints are encoded at JPEG quality 95, higher than the 90 used by the
                // three-argument uploadIdBothSides and verifyFingerChallenge(frame, loginSessionId).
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

            // Named arguments tie each part to its api parameter, so reordering the local values
            // cannot mix up the fingers.
            val response = api.uploadFourFingerprints(
                sessionId = sidPart,
                indexImage = indexPart,
                middleImage = middlePart,
                ringImage = ringPart,
                littleImage = littlePart
            )
            // Only the status code is logged, not the body.
            Log.d(TAG, "4-finger upload response: code=${response.code()}")

            if (response.isSuccessful && response.body() != null) {
                val body = response.body()!!
                // Separates a failure the server reports in a parsed body, which carries its error
                // text, from a transport-level failure handled in the outer else.
                if (body.success) {
                    Log.d(TAG, "4-finger enrollment success: ${body.fingerprintsEnrolled} enrolled")
                    Result.success(body)
                } else {
                    // Falls back to a fixed message when the server marks the body unsuccessful
                    // without giving an error.
                    Result.failure(KycException.FingerprintError(body.error ?: "4-finger enrollment failed"))
                }
            } else {
                Result.failure(KycException.FingerprintError("4-finger upload failed. Please try again."))
            }
        } catch (e: Exception) {
            Log.e(TAG, "uploadFourFingerprints exception: ${e.message}", e)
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
            Log.d(TAG, "Uploading ID documents for session=$sessionId")

            // Encodes at quality 90 with the field names image_front and image_back, unlike the
            // four-argument overload, which uses id_front and id_back at 95.
            val sidPart   = sessionId.toPlainTextBody()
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

            // Calls the same api method as the four-argument overload but binds the parts by
            // parameter name.
            val response = api.uploadIdBothSides(
                sessionId  = sidPart,
                imageFront = frontPart,
                imageBack  = backPart
            )
            Log.d(TAG, "ID upload response: code=${response.code()}")

            // Unlike the four-argument overload, a 2xx reply only counts when the body's success
            // flag is true.
            if (response.isSuccessful && response.body()?.success == true) {
                // Logs the extracted full name at debug level when OCR succeeds.
                Log.d(TAG, "ID upload success: ${response.body()?.idData?.fullName}")
                Result.success(response.body()!!)
            } else {
                // Message order: the body's error field, then the raw error body text, then the
                // fixed fallback; the first non-null wins.
                val errorMsg = response.body()?.error
                    ?: response.errorBody()?.string()
                    ?: "ID processing failed"
                Log.e(TAG, "ID upload failed: $errorMsg")
                // Failures are typed as IdScanError so callers can react to document problems
                // separately.
                Result.failure(KycException.IdScanError(errorMsg))
            }
        } catch (e: Exception) {
            Log.e(TAG, "uploadIdBothSides exception: ${e.message}", e)
            Result.failure(KycException.from(e))
        }
    }

    /**
     * This overload is told apart from the one above only by its parameter order, with the Bitmap
     * first. It sends the image under the field frame at quality 90 with filename finger.jpg,
     * whereas the other sends fingerprint_image at 95.
     */
    suspend fun verifyFingerChallenge(
        frame: Bitmap,
        loginSessionId: String
    ): Result<FingerVerifyResponse> = withContext(Dispatchers.IO) {
        try {
            val frameBytes = ImageUtils.bitmapToJpegBytes(frame, 90)
            val framePart  = createImagePart("frame", frameBytes, "finger.jpg")
            val sessionPart = loginSessionId.toPlainTextBody()

            // Both parts are bound by the api's parameter names, so the swapped order of this
            // overload's parameters does not reach the request.
            val response = api.verifyFingerChallenge(
                loginSessionId = sessionPart,
                frame     = framePart
            )

            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!)
            } else {
                // Returns UnknownError with a message about finger count, not the FingerprintError
                // used by the other overload, so callers matching on type must handle both.
                Result.failure(
                    KycException.UnknownError(
                        "Finger verification failed. Please show the correct number of fingers."
                    )
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "verifyFingerChallenge exception: ${e.message}", e)
            Result.failure(KycException.from(e))
        }
    }

    // ============== Helper Functions ==============

    internal fun String.toPlainTextBody(): RequestBody =
        toRequestBody("text/plain".toMediaTypeOrNull())

    /**
     * Builds a form-data file part with a filename and a fixed image/jpeg type, so callers must
     * pass JPEG-encoded bytes; every upload in this class does so through
     * ImageUtils.bitmapToJpegBytes.
     */
    internal fun createImagePart(name: String, imageBytes: ByteArray, filename: String): MultipartBody.Part {
        val requestBody = imageBytes.toRequestBody("image/jpeg".toMediaTypeOrNull())
        return MultipartBody.Part.createFormData(name, filename, requestBody)
    }

    /**
     * Produces a zero-length part that is still marked as a file with an empty filename and the
     * image/jpeg type, which keeps the field present in the multipart request when a finger image
     * is absent.
     */
    internal fun createEmptyImagePart(name: String): MultipartBody.Part {
        val emptyBytes = ByteArray(0)
        val requestBody = emptyBytes.toRequestBody("image/jpeg".toMediaTypeOrNull())
        return MultipartBody.Part.createFormData(name, "", requestBody)
    }
}

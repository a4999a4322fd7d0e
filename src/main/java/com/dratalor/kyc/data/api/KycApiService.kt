package com.dratalor.kyc.data.api

import com.dratalor.kyc.data.api.models.FaceLoginResponse
import com.dratalor.kyc.data.api.models.FingerChallengeResponse
import com.dratalor.kyc.data.api.models.FingerChallengeStartRequest
import com.dratalor.kyc.data.api.models.FingerVerifyResponse
import com.dratalor.kyc.data.api.models.FingerprintResponse
import com.dratalor.kyc.data.api.models.FingerprintVerifyResponse
import com.dratalor.kyc.data.api.models.FourFingerprintResponse
import com.dratalor.kyc.data.api.models.IdOcrResponse
import com.dratalor.kyc.data.api.models.LivenessResponse
import com.dratalor.kyc.data.api.models.SessionResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/**
 * Retrofit interface cho KYC server
 */
interface KycApiService {
    // ==================== Session & General Endpoints ====================
    
    /**
     * Tạo session mới cho KYC
     * POST /api/start_kyc
     */
    @POST("api/start_kyc")
    suspend fun startSession(): Response<SessionResponse>
    
    /**
     * Tạo session mới cho Face Login
     * POST /api/start_kyc (dùng chung endpoint này)
     */
    @POST("api/start_kyc")
    suspend fun startLoginSession(): Response<SessionResponse>
    
    /**
     * Upload ảnh CCCD mặt trước và mặt sau để scan OCR
     * POST /api/scan_id
     */
    @Multipart
    @POST("api/scan_id")
    suspend fun uploadIdBothSides(
        @Part("session_id") sessionId: RequestBody,
        @Part imageFront: MultipartBody.Part,
        @Part imageBack: MultipartBody.Part
    ): Response<IdOcrResponse>
    
    /**
     * Upload khuôn mặt để đăng ký
     * POST /process_frame
     */
    @Multipart
    @POST("process_frame")
    suspend fun processLivenessFrame(
        @Part("session_id") sessionId: RequestBody,
        @Part frame: MultipartBody.Part
    ): Response<LivenessResponse>
    
    /**
     * Upload vân tay
     * POST /api/fingerprint/enroll
     */
    @Multipart
    @POST("api/fingerprint/enroll")
    suspend fun uploadFingerprint(
        @Part("session_id") sessionId: RequestBody,
        @Part fingerprintImage: MultipartBody.Part
    ): Response<FingerprintResponse>
    
    /**
     * Upload 4 ảnh vân tay để đăng ký fingerprint template
     * POST /api/fingerprint/enroll_four
     */
    @Multipart
    @POST("api/fingerprint/enroll_four")
    suspend fun uploadFourFingerprints(
        @Part("session_id") sessionId: RequestBody,
        @Part indexImage: MultipartBody.Part,
        @Part middleImage: MultipartBody.Part,
        @Part ringImage: MultipartBody.Part,
        @Part littleImage: MultipartBody.Part
    ): Response<FourFingerprintResponse>
    
    // ==================== Face Login Endpoints ====================
    
    /**
     * Face Login
     * POST /api/face_login
     */
    @Multipart
    @POST("api/face_login")
    suspend fun faceLogin(
        @Part("login_session_id") loginSessionId: RequestBody,
        @Part("security_level") securityLevel: RequestBody,
        @Part image: MultipartBody.Part
    ): Response<FaceLoginResponse>
    
    /**
     * Process Login Liveness Frame
     * POST /process_frame
     */
    @Multipart
    @POST("process_frame")
    suspend fun processLoginLivenessFrame(
        @Part("session_id") sessionId: RequestBody,
        @Part frame: MultipartBody.Part
    ): Response<LivenessResponse>
    
    /**
     * Start Finger Challenge
     * POST /api/face_login/finger_challenge/start
     */
    @POST("api/face_login/finger_challenge/start")
    suspend fun startFingerChallenge(
        @Body request: FingerChallengeStartRequest
    ): Response<FingerChallengeResponse>
    
    /**
     * Verify Finger Challenge bằng Gemini AI
     * POST /api/face_login/finger_challenge/verify_with_gemini
     */
    @Multipart
    @POST("api/face_login/finger_challenge/verify_with_gemini")
    suspend fun verifyFingerChallenge(
        @Part("login_session_id") loginSessionId: RequestBody,
        @Part frame: MultipartBody.Part
    ): Response<FingerVerifyResponse>
    
    /**
     * Verify Fingerprint
     * POST /api/face_login/fingerprint/verify
     */
    @Multipart
    @POST("api/face_login/fingerprint/verify")
    suspend fun verifyFingerprint(
        @Part("login_session_id") loginSessionId: RequestBody,
        @Part("user_session_id") userSessionId: RequestBody,
        @Part fingerprintImage: MultipartBody.Part
    ): Response<FingerprintVerifyResponse>
}

package com.dratalor.kyc.data.api.models

import com.google.gson.annotations.SerializedName

/**
 * Fingerprint registration response
 */
data class FingerprintResponse(
    @SerializedName("success")
    val success: Boolean = false,
    
    @SerializedName("session_id")
    val sessionId: String? = null,
    
    @SerializedName("fingerprint_enrolled")
    val fingerprintEnrolled: Boolean = false,
    
    @SerializedName("pattern_extracted")
    val patternExtracted: Boolean = false,
    
    @SerializedName("quality_score")
    val qualityScore: Float = 0f,
    
    @SerializedName("processed_fingerprint")
    val processedFingerprint: String? = null,
    
    @SerializedName("message")
    val message: String? = null,
    
    @SerializedName("error")
    val error: String? = null
)

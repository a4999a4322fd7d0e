package com.dratalor.kyc.data.api.models

import com.google.gson.annotations.SerializedName

/**
 * Response từ Face Login API
 */
data class FaceLoginResponse(
    @SerializedName("success")
    val success: Boolean = false,
    
    // Structured user info
    @SerializedName("user")
    val user: UserInfo? = null,
    
    // Authentication details
    @SerializedName("authentication")
    val authentication: AuthInfo? = null,
    
    @SerializedName("message")
    val message: String? = null,
    
    @SerializedName("error")
    val error: String? = null,
    
    // Flat fields, used as fallback when the structured ones are missing
    @SerializedName("user_id")
    val userId: String? = null,
    
    @SerializedName("user_name")
    val userName: String? = null,
    
    @SerializedName("confidence")
    val confidence: Float = 0f,
    
    @SerializedName("requires_finger_challenge")
    val requiresFingerChallenge: Boolean = false,
    
    @SerializedName("requires_fingerprint")
    val requiresFingerprint: Boolean = false
) {
    /**
     * Get userId from either structured or flat format
     */
    fun getResolvedUserId(): String? = user?.sessionId ?: userId
    
    /**
     * Get userName from either structured or flat format
     */
    fun getResolvedUserName(): String? = user?.fullName ?: userName
    
    /**
     * Get confidence from either structured or flat format
     */
    fun getResolvedConfidence(): Float = authentication?.confidence ?: confidence
}

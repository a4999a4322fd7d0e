package com.dratalor.kyc.data.api.models

import com.google.gson.annotations.SerializedName

/**
 * Authentication info chi tiết
 */
data class AuthInfo(
    @SerializedName("method")
    val method: String? = null,
    
    @SerializedName("confidence")
    val confidence: Float = 0f,
    
    @SerializedName("threshold_used")
    val thresholdUsed: Float = 0f,
    
    @SerializedName("status")
    val status: String? = null
)

package com.dratalor.kyc.data.api.models

import com.google.gson.annotations.SerializedName

/**
 * Response từ Finger Challenge Start API
 */
data class FingerChallengeResponse(
    @SerializedName("success")
    val success: Boolean = false,
    
    @SerializedName("target_fingers")
    val targetFingers: Int = 0,
    
    @SerializedName("message")
    val message: String? = null,
    
    @SerializedName("mode")
    val mode: String? = null,
    
    @SerializedName("login_session_id")
    val loginSessionId: String? = null,
    
    @SerializedName("error")
    val error: String? = null
)

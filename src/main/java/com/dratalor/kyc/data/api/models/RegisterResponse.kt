package com.dratalor.kyc.data.api.models

import com.google.gson.annotations.SerializedName

/**
 * Registration response
 */
data class RegisterResponse(
    @SerializedName("success")
    val success: Boolean = false,
    
    @SerializedName("user_id")
    val userId: String? = null,
    
    @SerializedName("message")
    val message: String? = null,
    
    @SerializedName("error")
    val error: String? = null
)

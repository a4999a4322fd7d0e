package com.dratalor.kyc.data.api.models

import com.google.gson.annotations.SerializedName

/**
 * Face verification result
 */
data class FaceVerification(
    @SerializedName("match")
    val match: Boolean = false,
    
    @SerializedName("confidence")
    val confidence: Float = 0f,
    
    @SerializedName("message")
    val message: String? = null
)

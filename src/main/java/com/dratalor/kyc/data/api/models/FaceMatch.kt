package com.dratalor.kyc.data.api.models

import com.google.gson.annotations.SerializedName

/**
 * Face matching info
 */
data class FaceMatch(
    @SerializedName("confidence")
    val confidence: Float = 0f,
    
    @SerializedName("is_match")
    val isMatch: Boolean = false
)

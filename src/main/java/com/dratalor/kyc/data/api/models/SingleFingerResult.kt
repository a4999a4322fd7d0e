/*
 * Holds the JSON result for a single finger, mapped by Gson through each SerializedName key.
 */
package com.dratalor.kyc.data.api.models

import com.google.gson.annotations.SerializedName

/**
 * The success, qualityScore and patternExtracted fields default to false, zero and false, while
 * processedImage defaults to null.
 */
data class SingleFingerResult(
    @SerializedName("success")
    val success: Boolean = false,
    
    @SerializedName("quality_score")
    val qualityScore: Float = 0.0f,
    
    @SerializedName("pattern_extracted")
    val patternExtracted: Boolean = false,
    
    @SerializedName("processed_image")
    val processedImage: String? = null
)

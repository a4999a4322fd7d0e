/*
 * Holds a Gson-parsed finger check reply; because every field has a default, keys the reply leaves
 * out keep the values written here.
 */
package com.dratalor.kyc.data.api.models

import com.google.gson.annotations.SerializedName

/**
 * A missing finger_count or detected_fingers reads as 0, same as a real zero, and confidence stays
 * a nullable string here rather than a number.
 */
data class FingerVerifyResponse(
    @SerializedName("success")
    val success: Boolean = false,
    
    @SerializedName("finger_count")
    val fingerCount: Int = 0,
    
    @SerializedName("target_fingers")
    val targetFingers: Int = 0,
    
    @SerializedName("is_match")
    val isMatch: Boolean = false,
    
    @SerializedName("completed")
    val completed: Boolean = false,
    
    @SerializedName("hand_detected")
    val handDetected: Boolean = false,
    
    @SerializedName("detected_fingers")
    val detectedFingers: Int = 0,
    
    @SerializedName("confidence")
    val confidence: String? = null,
    
    @SerializedName("message")
    val message: String? = null,
    
    @SerializedName("error")
    val error: String? = null
)

package com.dratalor.kyc.data.api.models

import com.google.gson.annotations.SerializedName

/**
 * Liveness check response for a submitted frame
 */
data class LivenessResponse(
    @SerializedName("success")
    val success: Boolean? = null,
    
    @SerializedName("face_detected")
    val faceDetected: Boolean = false,
    
    @SerializedName("liveness_detected")
    val livenessDetected: Boolean = false,
    
    @SerializedName("blink_detected")
    val blinkDetected: Boolean = false,
    
    @SerializedName("blink_count")
    val blinkCount: Int = 0,
    
    @SerializedName("feedback")
    val feedback: List<String> = emptyList(),
    
    @SerializedName("processed_frame")
    val processedFrame: String? = null,
    
    @SerializedName("next_step")
    val nextStep: String? = null,
    
    @SerializedName("session_id")
    val sessionId: String? = null,
    
    @SerializedName("error")
    val error: String? = null
)

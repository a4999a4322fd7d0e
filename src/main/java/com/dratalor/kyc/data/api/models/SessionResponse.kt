package com.dratalor.kyc.data.api.models

import com.google.gson.annotations.SerializedName

/**
 * Session response
 */
data class SessionResponse(
    @SerializedName("success")
    val success: Boolean? = null,
    
    @SerializedName("status")
    val status: String? = null,
    
    @SerializedName("session_id")
    val sessionId: String? = null,
    
    @SerializedName("login_session_id")
    val loginSessionId: String? = null,
    
    @SerializedName("error")
    val error: String? = null
) {
    // Successful when success is true or the status reports "started"
    fun isSuccessful(): Boolean = success == true || status == "started"
}

/*
 * Holds a Gson-parsed verification reply, which may report a match under either the match or the
 * is_match key.
 */
package com.dratalor.kyc.data.api.models

import com.google.gson.annotations.SerializedName

/**
 * Absent confidence and threshold both read as 0f, so equal zeros may mean neither was sent;
 * nothing in this class compares them.
 */
data class FingerprintVerifyResponse(
    @SerializedName("success")
    val success: Boolean = false,
    
    @SerializedName("match")
    val match: Boolean = false,
    
    @SerializedName("is_match")
    val isMatchField: Boolean = false,
    
    @SerializedName("login_session_id")
    val loginSessionId: String? = null,
    
    @SerializedName("confidence")
    val confidence: Float = 0f,
    
    @SerializedName("threshold")
    val threshold: Float = 0f,
    
    @SerializedName("match_count")
    val matchCount: Int = 0,
    
    @SerializedName("matched_finger")
    val matchedFinger: String? = null,
    
    @SerializedName("message")
    val message: String? = null,
    
    @SerializedName("error")
    val error: String? = null
) {
    /**
     * True if either match flag is set; success alone only says the request was processed.
     */
    fun isMatch(): Boolean = match || isMatchField
}

/*
 * Gson maps loginSessionId to the login_session_id key of this request.
 */
package com.dratalor.kyc.data.api.models

import com.google.gson.annotations.SerializedName

data class FingerChallengeStartRequest(
    @SerializedName("login_session_id")
    val loginSessionId: String
)

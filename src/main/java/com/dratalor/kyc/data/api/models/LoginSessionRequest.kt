package com.dratalor.kyc.data.api.models

import com.google.gson.annotations.SerializedName

/**
 * Request to start login session
 */
data class LoginSessionRequest(
    @SerializedName("security_level")
    val securityLevel: String = "standard"
)

package com.dratalor.kyc.data.api.models

import com.google.gson.annotations.SerializedName

/**
 * User info returned by Face Login
 */
data class UserInfo(
    @SerializedName("session_id")
    val sessionId: String? = null,

    @SerializedName("full_name")
    val fullName: String? = null
)

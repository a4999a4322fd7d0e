package com.dratalor.kyc.data.api.models

import com.google.gson.annotations.SerializedName

/**
 * Response from the 4-finger enrollment API
 */
data class FourFingerprintResponse(
    @SerializedName("success")
    val success: Boolean = false,

    @SerializedName("fingerprints_enrolled")
    val fingerprintsEnrolled: Int = 0,

    @SerializedName("index_result")
    val indexResult: SingleFingerResult? = null,

    @SerializedName("middle_result")
    val middleResult: SingleFingerResult? = null,

    @SerializedName("ring_result")
    val ringResult: SingleFingerResult? = null,

    @SerializedName("little_result")
    val littleResult: SingleFingerResult? = null,

    @SerializedName("message")
    val message: String? = null,

    @SerializedName("error")
    val error: String? = null
)

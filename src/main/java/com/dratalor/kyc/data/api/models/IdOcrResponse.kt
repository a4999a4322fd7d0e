package com.dratalor.kyc.data.api.models

import com.google.gson.annotations.SerializedName

/**
 * Response from the ID scan (OCR) API
 */
data class IdOcrResponse(
    @SerializedName("success")
    val success: Boolean = false,

    @SerializedName("id_data")
    val idData: IdData? = null,

    @SerializedName("face_pre_verification")
    val facePreVerification: FaceVerification? = null,

    @SerializedName("verification_result")
    val verificationResult: VerificationResult? = null,

    @SerializedName("error")
    val error: String? = null
)

/**
 * Data read from the ID document
 */
data class IdData(
    @SerializedName("document_type")
    val documentType: String? = null,

    @SerializedName("document_number")
    val documentNumber: String? = null,

    @SerializedName("full_name")
    val fullName: String? = null,

    @SerializedName("date_of_birth")
    val dateOfBirth: String? = null,

    @SerializedName("expiry_date")
    val expiryDate: String? = null
)

/**
 * Verification result of the ID scan
 */
data class VerificationResult(
    @SerializedName("face_match")
    val faceMatch: FaceMatch? = null
)

/*
 * Holds one immutable snapshot of a registration flow: the current step, loading and error status,
 * personal details, liveness progress, captured face, ID and fingerprint bitmaps in raw and
 * processed forms, fields read from the ID, a face match confidence and the final result. The
 * defaults describe a fresh start at PERSONAL_INFO with nothing captured.
 */
package com.dratalor.kyc.domain.models

import android.graphics.Bitmap

/**
 * Registration state management
 */
data class RegistrationState(
    val currentStep: RegistrationStep = RegistrationStep.PERSONAL_INFO,
    val sessionId: String? = null,
    val isLoading: Boolean = false,
    val error: String? = null,

    // Personal Information
    val fullName: String = "",
    val email: String = "",
    val phone: String = "",

    // Liveness Detection
    val livenessMessage: String = "",
    val blinkCount: Int = 0,
    val livenessCompleted: Boolean = false,
    val backendLivenessConfirmed: Boolean = false,

    // Face Data
    val faceImage: Bitmap? = null,

    // ID Document Images
    val idFrontImage: Bitmap? = null,
    val idBackImage: Bitmap? = null,

    // Fingerprint Data
    val fingerprintImage: Bitmap? = null,
    val processedFingerprintImage: Bitmap? = null,
    val indexFingerImage: Bitmap? = null,
    val middleFingerImage: Bitmap? = null,
    val ringFingerImage: Bitmap? = null,
    val littleFingerImage: Bitmap? = null,
    val processedIndexImage: Bitmap? = null,
    val processedMiddleImage: Bitmap? = null,
    val processedRingImage: Bitmap? = null,
    val processedLittleImage: Bitmap? = null,

    // ID Document Data
    val idDocumentType: String? = null,
    val idDocumentNumber: String? = null,
    val idFullName: String? = null,
    val idDateOfBirth: String? = null,
    val idExpiryDate: String? = null,

    // Face Match
    val faceMatchConfidence: Float = 0f,

    // Final Result
    val registrationComplete: Boolean = false,
    val userId: String? = null,
) {
    /**
     * Recomputed on each read from both liveness flags, so the local check alone is not enough:
     * livenessCompleted true with backendLivenessConfirmed false gives false. Because it sits in
     * the class body, copy, equals and toString leave it out.
     */
    val canProceedFromLiveness: Boolean
        get() = livenessCompleted && backendLivenessConfirmed
}

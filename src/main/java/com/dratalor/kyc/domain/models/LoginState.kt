package com.dratalor.kyc.domain.models

import android.graphics.Bitmap

// Estado de login
data class LoginState(
    val currentStep: LoginStep = LoginStep.LIVENESS,
    val loginSessionId: String? = null,
    val securityLevel: String = "standard",
    val isLoading: Boolean = false,
    val error: String? = null,

    // Liveness
    val livenessMessage: String = "",
    val livenessCompleted: Boolean = false,
    val faceImage: Bitmap? = null,

    // Biometría dactilar
    val targetFingers: Int = 0,
    val fingerChallengeCompleted: Boolean = false,
    val fingerChallengeRequired: Boolean = true,

    // Huella
    val fingerprintVerified: Boolean = false,
    val fingerprintRequired: Boolean = true,

    // Resultado
    val loginSuccess: Boolean = false,
    val userId: String? = null,
    val userName: String? = null,
    val loginConfidence: Float = 0.0f
)

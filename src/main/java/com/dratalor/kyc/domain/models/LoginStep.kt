package com.dratalor.kyc.domain.models

// Pasos del login
enum class LoginStep {
    /**
     * LoginState's currentStep defaults to this, so each new login state starts here.
     */
    LIVENESS,
    FINGER_CHALLENGE,  // Desafío de dactilar (si es requerido)
    FINGERPRINT,       // Huella
    FACE_MATCH,        // Comparación facial
    SUCCESS
}

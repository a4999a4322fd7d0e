package com.dratalor.kyc.domain.models

// Pasos del registro
enum class RegistrationStep {
    /**
     * Declaration order fixes ordinal values; reordering entries changes any ordinal comparison.
     */
    PERSONAL_INFO,      // Datos personales
    LIVENESS,           // Liveness detection
    ID_CAPTURE,         // Captura documento
    FINGERPRINT,        // Recolección de huella
    CONFIRMATION        // Confirmación final
}

package com.dratalor.kyc.ui.components

/**
 * Types of errors that can occur during KYC process
 */
enum class ErrorType {
    // Face verification errors
    FACE_NOT_RECOGNIZED,
    FACE_NOT_DETECTED,
    FACE_MISMATCH,
    LIVENESS_FAILED,
    POOR_LIGHTING,
    MULTIPLE_FACES,
    
    // Fingerprint errors
    FINGERPRINT_FAILED,
    FINGER_COUNT_MISMATCH,
    
    // Document errors
    ID_SCAN_FAILED,
    ID_EXPIRED,
    IMAGE_QUALITY_POOR,
    
    // General errors
    CAMERA_ERROR,
    NETWORK_ERROR,
    SESSION_EXPIRED,
    SERVER_ERROR,
    /**
     * ErrorInfo falls back to this type when no specific type is given.
     */
    GENERIC
}

/*
 * Defines a closed set of KYC failure types, each an Exception carrying a user-facing default
 * message and an optional cause, with extra detail fields on the authentication and ID-scan kinds.
 * The companion turns other inputs into this set: from maps a Throwable by its runtime type, and
 * fromMessage maps text by keyword. Because the class is sealed, a when over KycException can
 * cover every subclass without an else branch.
 */
package com.dratalor.kyc.data

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException

/**
 * Sealed class hierarchy for KYC-related exceptions.
 */
sealed class KycException(
    message: String,
    cause: Throwable? = null
) : Exception(message, cause) {
    
    /**
     * Network-related errors (connection issues, timeouts, server unreachable)
     */
    class NetworkError(
        message: String = "Unable to connect to the server. Please check your internet connection.",
        cause: Throwable? = null
    ) : KycException(message, cause)
    
    /**
     * Server-side errors (e.g. 500)
     */
    class ServerError(
        message: String = "Server error. Please try again later.",
        cause: Throwable? = null
    ) : KycException(message, cause)
    
    /**
     * Authentication/Face matching failed
     */
    class AuthenticationError(
        message: String = "Authentication failed. Your face was not recognized.",
        val details: String? = null,
        cause: Throwable? = null
    ) : KycException(message, cause)
    
    /**
     * ID document scanning/processing errors
     */
    class IdScanError(
        message: String = "Could not process your ID document.",
        val documentIssue: String? = null,
        cause: Throwable? = null
    ) : KycException(message, cause)
    
    /**
     * Fingerprint processing errors
     */
    class FingerprintError(
        message: String = "Fingerprint processing failed.",
        cause: Throwable? = null
    ) : KycException(message, cause)
    
    /**
     * Image quality issues (too blurry, poor lighting, etc.)
     */
    class ImageQualityError(
        message: String = "Image quality is too low. Please try again with better lighting.",
        cause: Throwable? = null
    ) : KycException(message, cause)
    
    /**
     * Liveness detection errors
     */
    class LivenessError(
        message: String = "Liveness check failed. Please try again.",
        cause: Throwable? = null
    ) : KycException(message, cause)
    
    /**
     * Session/verification expired or invalid
     */
    class SessionError(
        message: String = "Your session has expired. Please restart the process.",
        cause: Throwable? = null
    ) : KycException(message, cause)
    
    /**
     * Camera-related errors
     */
    class CameraError(
        message: String = "Camera error. Please try again.",
        cause: Throwable? = null
    ) : KycException(message, cause)
    
    /**
     * Unknown or unexpected errors
     */
    class UnknownError(
        message: String = "An unexpected error occurred. Please try again.",
        cause: Throwable? = null
    ) : KycException(message, cause)
    
    companion object {
        /**
         * Convert a Throwable to the appropriate KycException
         */
        fun from(throwable: Throwable): KycException {
            // An existing KycException passes through unchanged. The four socket and SSL failures
            // become NetworkError with a specific message and the original as cause, and anything
            // else becomes UnknownError carrying the throwable's own message or a fallback.
            return when (throwable) {
                is KycException -> throwable
                is SocketTimeoutException -> NetworkError(
                    message = "Connection timed out. Please check your internet and try again.",
                    cause = throwable
                )
                is UnknownHostException -> NetworkError(
                    message = "No internet connection. Please check your network settings.",
                    cause = throwable
                )
                is ConnectException -> NetworkError(
                    message = "Could not connect to server. Please try again.",
                    cause = throwable
                )
                is SSLHandshakeException -> NetworkError(
                    message = "Secure connection failed. Please check your network.",
                    cause = throwable
                )
                else -> UnknownError(
                    message = throwable.message ?: "An unexpected error occurred.",
                    cause = throwable
                )
            }
        }
        
        /**
         * Create KycException from server response or result message
         */
        fun fromMessage(message: String): KycException {
            // Matching is a case-insensitive substring search, and the when branches are tried in
            // order, so the first matching category wins. For example, 'Server timeout' becomes
            // NetworkError, not ServerError, and 'Fingerprint quality low' becomes
            // FingerprintError. The original message, not the lowercased one, is stored in the
            // result.
            val lowercaseMessage = message.lowercase()
            return when {
                lowercaseMessage.contains("timeout") || 
                lowercaseMessage.contains("connection") ||
                lowercaseMessage.contains("network") ||
                lowercaseMessage.contains("internet") -> NetworkError(message)
                
                // Needs 'session' plus 'expired' or 'invalid'; 'session started' alone falls
                // through to UnknownError.
                lowercaseMessage.contains("session") && 
                (lowercaseMessage.contains("expired") || lowercaseMessage.contains("invalid")) -> SessionError(message)
                
                // Because && binds tighter than ||, this reads as authentication, or not
                // recognized, or both face and failed; 'Face match failed' qualifies, but 'face
                // detected' does not.
                lowercaseMessage.contains("authentication") ||
                lowercaseMessage.contains("not recognized") ||
                lowercaseMessage.contains("face") && lowercaseMessage.contains("failed") -> AuthenticationError(message)
                
                // 'id' is tested as a substring, so it also matches inside longer words, and it
                // must appear together with scan, document or ocr. 'ID scan failed' yields
                // IdScanError only because no earlier branch matched.
                lowercaseMessage.contains("id") && 
                (lowercaseMessage.contains("scan") || 
                 lowercaseMessage.contains("document") || 
                 lowercaseMessage.contains("ocr")) -> IdScanError(message)
                
                lowercaseMessage.contains("fingerprint") -> FingerprintError(message)
                
                lowercaseMessage.contains("camera") -> CameraError(message)
                
                lowercaseMessage.contains("liveness") -> LivenessError(message)
                
                // '500' is matched as text anywhere in the message, so 'HTTP 500' becomes
                // ServerError when no earlier keyword is present.
                lowercaseMessage.contains("server") ||
                lowercaseMessage.contains("500") ||
                lowercaseMessage.contains("internal") -> ServerError(message)
                
                // Checked last, so the quality words decide the type only when no other keyword
                // appears; an unmatched message becomes UnknownError with its text kept.
                lowercaseMessage.contains("quality") ||
                lowercaseMessage.contains("blurry") ||
                lowercaseMessage.contains("lighting") -> ImageQualityError(message)
                
                else -> UnknownError(message)
            }
        }
    }
}

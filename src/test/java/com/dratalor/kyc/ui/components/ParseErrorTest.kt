/*
 * Checks parseError, which turns a raw error string, plain or a JSON body, into an ErrorInfo with
 * a type, title and message for the error dialog.
 */
package com.dratalor.kyc.ui.components

import org.junit.Assert.assertEquals
import org.junit.Test

class ParseErrorTest {

    @Test
    fun rawErrorsBecomeTitledDialogsByTheFirstMatchingBranch() {
        // Order matters here. "session timeout" expects NETWORK_ERROR, so timeout wins over
        // session, and "Gesture not recognized" expects the finger-count type, not the fingerprint
        // one.
        mapOf(
            "Face not recognized" to ErrorType.FACE_NOT_RECOGNIZED,
            "{\"success\":false,\"error\":\"face\"}" to ErrorType.FACE_NOT_RECOGNIZED,
            "face match failed" to ErrorType.FACE_MISMATCH,
            "No face detected" to ErrorType.FACE_NOT_DETECTED,
            "{\"success\":false,\"error\":\"No face detected\",\"confidence\":0.0}" to ErrorType.FACE_NOT_DETECTED,
            "{\"success\":false,\"error\":\"Multiple faces detected\"}" to ErrorType.MULTIPLE_FACES,
            "Fingerprint not recognized" to ErrorType.FINGERPRINT_FAILED,
            "Gesture not recognized" to ErrorType.FINGER_COUNT_MISMATCH,
            "Could not read the ID document" to ErrorType.ID_SCAN_FAILED,
            "Wrong finger count. Please show 3 finger(s)." to ErrorType.FINGER_COUNT_MISMATCH,
            "Connection timed out" to ErrorType.NETWORK_ERROR,
            "session timeout" to ErrorType.NETWORK_ERROR,
            "Session expired" to ErrorType.SESSION_EXPIRED,
            "HTTP 503" to ErrorType.SERVER_ERROR
        ).forEach { (raw, type) -> assertEquals(raw, type, parseError(raw).type) }
    }

    @Test
    fun unknownErrorsKeepACleanedMessage() {
        // null gives the default ErrorInfo.
        assertEquals(ErrorInfo(), parseError(null))
        // A JSON body's error field becomes the message.
        assertEquals("Try later", parseError("{\"error\":\"Try later\"}").message)
        val long = "x".repeat(150)
        // A message of 150 characters is cut to its first 100 plus "...".
        assertEquals("x".repeat(100) + "...", parseError(long).message)
        assertEquals("Something Went Wrong", parseError(long).title)
    }
}

/*
 * Checks how raw failures become KycException subtypes: fromMessage picks a subtype from the
 * message text, and from wraps a thrown exception while keeping the subtype and message that
 * callers show.
 */
package com.dratalor.kyc.data

import java.net.ConnectException
import java.net.SocketTimeoutException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class KycExceptionTest {

    @Test
    fun fromMessageTakesTheFirstMatchingBranch() {
        // mapOf keeps insertion order, so the cases run top to bottom. "session started" expects
        // UnknownError, which shows the word session alone does not select SessionError. Every
        // case must also keep its own text as the message.
        mapOf(
            "server connection failed" to KycException.NetworkError::class,
            "Session expired" to KycException.SessionError::class,
            "session started" to KycException.UnknownError::class,
            "Face not recognized" to KycException.AuthenticationError::class,
            "face check failed" to KycException.AuthenticationError::class,
            "Invalid document" to KycException.IdScanError::class,
            "fingerprint too faint" to KycException.FingerprintError::class,
            "camera busy" to KycException.CameraError::class,
            "liveness not confirmed" to KycException.LivenessError::class,
            "HTTP 500" to KycException.ServerError::class,
            "image too blurry" to KycException.ImageQualityError::class,
            "something else" to KycException.UnknownError::class
        ).forEach { (message, type) ->
            val exception = KycException.fromMessage(message)
            // The message is the assertion label, so a failure names the case that broke.
            assertEquals(message, type, exception::class)
            assertEquals(message, exception.message)
        }
    }

    @Test
    fun fromMapsNetworkFailuresAndKeepsKycExceptions() {
        assertEquals("Connection timed out. Please check your internet and try again.", KycException.from(SocketTimeoutException()).message)
        assertEquals(KycException.NetworkError::class, KycException.from(ConnectException())::class)
        val own = KycException.SessionError()
        // An exception that is already a KycException comes back as the same instance and is not
        // wrapped again.
        assertSame(own, KycException.from(own))
        assertEquals("boom", KycException.from(IllegalStateException("boom")).message)
    }
}

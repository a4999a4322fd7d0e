package com.dratalor.kyc.data

import com.dratalor.kyc.TestImages
import com.dratalor.kyc.data.repository.KycRepository
import com.dratalor.kyc.registerUser
import com.dratalor.kyc.repositoryAt
import com.dratalor.kyc.value
import com.dratalor.kyc.stub.server.KycServerStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KycRepositoryTest {
    private val server = KycServerStub()
    private lateinit var repository: KycRepository

    @Before
    fun setUp() {
        // start must come before repositoryAt, because baseUrl is read from the server once it has
        // started.
        server.start(0)
        repository = repositoryAt(server.baseUrl)
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun registrationCallsReturnTheParsedReplies() = runBlocking {
        val sessionId = repository.startSession().value()
        // The frames go open, closed, open, and the third one, after a closed-eye frame, is the
        // one asserted to report livenessDetected.
        val first = repository.processLivenessFrame(sessionId, TestImages.face(true)).value()
        assertTrue(first.faceDetected)
        repository.processLivenessFrame(sessionId, TestImages.face(false)).value()
        assertTrue(repository.processLivenessFrame(sessionId, TestImages.face(true)).value().livenessDetected)

        // The strip text holds five fields split by '<': document type, number, name, date of
        // birth and expiry, each checked below.
        val id = repository.uploadIdBothSides(sessionId, TestImages.idFront("ID<0123456789<ANA LIMA<1990-01-15<2035-01-15"), TestImages.idBack()).value()
        assertEquals("ID", id.idData?.documentType)
        assertEquals("0123456789", id.idData?.documentNumber)
        assertEquals("ANA LIMA", id.idData?.fullName)
        assertEquals("1990-01-15", id.idData?.dateOfBirth)
        assertEquals("2035-01-15", id.idData?.expiryDate)
        assertNotNull(id.facePreVerification)

        // One slot is null, so three captures give fingerprintsEnrolled 3; the per-finger results
        // are then checked for a processed image and for a failed slot.
        val four = repository.uploadFourFingerprints(sessionId, TestImages.hand(1), null, TestImages.hand(3), TestImages.hand(4)).value()
        assertEquals(3, four.fingerprintsEnrolled)
        assertNotNull(four.indexResult?.processedImage)
        assertEquals(false, four.middleResult?.success)

        val single = repository.uploadFingerprint(sessionId, TestImages.hand(2)).value()
        assertTrue(single.fingerprintEnrolled)
        assertNotNull(single.processedFingerprint)
    }

    @Test
    fun loginCallsReturnTheParsedReplies() = runBlocking {
        // Its return value is compared with the user id that face login resolves, and hand(1) is
        // the print matched at the end of the test.
        val userSession = repository.registerUser(TestImages.hand(1))
        val loginSession = repository.startLoginSession().value()

        val login = repository.faceLogin(loginSession, TestImages.face(true), "standard").value()
        assertTrue(login.success)
        assertEquals(userSession, login.getResolvedUserId())
        assertEquals("ANA LIMA", login.getResolvedUserName())
        assertTrue(login.requiresFingerprint)

        val target = repository.startFingerChallenge(loginSession).value().targetFingers
        assertTrue(target in 1..5)
        // target % 5 + 1 is always a different count in 1..5: 5 gives 1, and 3 gives 4.
        val wrong = repository.verifyFingerChallenge(loginSession, TestImages.hand(target % 5 + 1)).value()
        assertEquals(false, wrong.isMatch)
        assertTrue(repository.verifyFingerChallenge(loginSession, TestImages.hand(target)).value().isMatch)

        // verifyFingerprint takes the registration session as the user, plus the login session;
        // hand(1) matches the registered print.
        assertTrue(repository.verifyFingerprint(userSession, loginSession, TestImages.hand(1)).value().isMatch())
        // Processed (success true) but not matched: no match
        assertFalse(repository.verifyFingerprint(userSession, loginSession, TestImages.idBack()).value().isMatch())
    }

    @Test
    fun failuresComeBackAsTheKycExceptionTheRepositoryPicks() = runBlocking {
        // HTTP 404 for an unknown session: the fixed message of the call
        val unknown = repository.processLivenessFrame("no-such-session", TestImages.face(true)).exceptionOrNull()
        assertTrue(unknown is KycException.UnknownError)
        assertEquals("Failed to process liveness frame", unknown?.message)

        // A 2xx whose body says success false: the body's own error
        val sessionId = repository.startSession().value()
        val unreadable = repository.uploadIdBothSides(sessionId, TestImages.idBack(), TestImages.idBack()).exceptionOrNull()
        assertTrue(unreadable is KycException.IdScanError)
        assertEquals("Could not read the ID document", unreadable?.message)
        // With all four slots null the result is a FingerprintError, not zero enrolled.
        val noFingers = repository.uploadFourFingerprints(sessionId, null, null, null, null).exceptionOrNull()
        assertTrue(noFingers is KycException.FingerprintError)

        // A stranger's face is answered, not thrown: the view model reads success false
        val stranger = repository.faceLogin(repository.startLoginSession().value(), TestImages.face(true, skin = android.graphics.Color.rgb(120, 70, 40)), "standard").value()
        assertEquals(false, stranger.success)

        // Nothing listening: a network error, not an exception
        server.stop()
        val offline = repository.startSession().exceptionOrNull()
        assertTrue(offline is KycException.NetworkError)
    }
}

package com.dratalor.kyc.ui.screens

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dratalor.kyc.TestImages
import com.dratalor.kyc.data.local.PreferencesManager
import com.dratalor.kyc.domain.models.RegistrationState
import com.dratalor.kyc.domain.models.RegistrationStep
import com.dratalor.kyc.repositoryAt
import com.dratalor.kyc.stub.server.KycServerStub
import com.dratalor.kyc.ui.screens.register.RegisterViewModel
import com.dratalor.kyc.ui.screens.register.RegisterViewModel_Factory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RegisterViewModelTest {
    private val server = KycServerStub()
    private lateinit var viewModel: RegisterViewModel

    @Before
    fun setUp() {
        server.start(0)
        // As Hilt builds it
        viewModel = RegisterViewModel_Factory.newInstance(
            repositoryAt(server.baseUrl),
            PreferencesManager(ApplicationProvider.getApplicationContext())
        )
        awaitState { it.sessionId != null }
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Polls every 20 ms and fails after 10 s, putting the last state in the failure message.
     */
    private fun awaitState(condition: (RegistrationState) -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition(viewModel.state.value)) {
            check(System.currentTimeMillis() < deadline) { "state never matched: ${viewModel.state.value}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun aSingleFingerprintIsEnrolledAndItsProcessedImageShown() {
        // A single fingerprint sent from the starting step moves straight to CONFIRMATION once
        // loading ends.
        viewModel.captureFingerprint(TestImages.hand(1))
        awaitState { !it.isLoading }
        assertEquals(RegistrationStep.CONFIRMATION, viewModel.state.value.currentStep)
        assertNotNull(viewModel.state.value.processedFingerprintImage)
    }

    @Test
    fun twoLocalBlinksAndTheServersLivenessLetTheStepContinue() {
        viewModel.proceedFromPersonalInfo()
        // open, closed, open, closed, open: two blinks; frames 600 ms apart all reach the server
        listOf(true, false, true, false, true).forEach { open ->
            viewModel.processLivenessFrame(TestImages.face(open), if (open) 0.9f else 0.1f)
            Thread.sleep(600)
        }
        awaitState { it.canProceedFromLiveness }
        assertEquals(2, viewModel.state.value.blinkCount)
    }

    @Test
    fun backWalksTheStepsAndRetryResetsTheCurrentOne() {
        viewModel.proceedFromPersonalInfo()
        // completeLiveness moves on to ID_CAPTURE without sending any frames.
        viewModel.completeLiveness()
        viewModel.captureIdFront(TestImages.idBack())
        viewModel.retryCurrentStep()
        assertNull(viewModel.state.value.idFrontImage)
        assertEquals(RegistrationStep.ID_CAPTURE, viewModel.state.value.currentStep)

        viewModel.goBack()
        assertEquals(RegistrationStep.LIVENESS, viewModel.state.value.currentStep)
        // Two goBack calls from LIVENESS still end on PERSONAL_INFO, so going back from the first
        // step stays there.
        viewModel.goBack()
        viewModel.goBack()
        assertEquals(RegistrationStep.PERSONAL_INFO, viewModel.state.value.currentStep)
    }
}

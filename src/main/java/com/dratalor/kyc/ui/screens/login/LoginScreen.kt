/*
 * Renders a biometric login flow whose screen content comes entirely from the state flow of
 * LoginViewModel. The current step in that state picks which step composable fills the body and
 * which index the step indicator highlights. Each step's callbacks go straight back to view model
 * methods, which advance the flow by emitting new state. A loading overlay and an error dialog sit
 * on top of the body, and a true loginSuccess hands a greeting to onLoginSuccess.
 */
package com.dratalor.kyc.ui.screens.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.dratalor.kyc.domain.models.LoginStep
import com.dratalor.kyc.ui.components.ErrorDialog
import com.dratalor.kyc.ui.components.LoadingOverlay
import com.dratalor.kyc.ui.components.StepIndicator
import com.dratalor.kyc.ui.screens.login.steps.FaceLivenessStep
import com.dratalor.kyc.ui.screens.login.steps.FingerChallengeStep
import com.dratalor.kyc.ui.screens.login.steps.FingerprintVerifyStep

/**
 * Screen de login com:
 * 4 steps: Liveness -> Dedos -> Fingerprint -> Login automático
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LoginScreen(
    onNavigateBack: () -> Unit,
    onLoginSuccess: (String) -> Unit,
    viewModel: LoginViewModel = hiltViewModel()
) {
    // Every read of state below uses this snapshot, so each new emission from the view model
    // recomposes the whole screen.
    val state by viewModel.state.collectAsState()

    // Navigate after success
    LaunchedEffect(state.loginSuccess) {
        // The effect restarts only when loginSuccess changes, and this check stops the first
        // launch (with false) from navigating.
        if (state.loginSuccess) {
            // A null userName falls back to "User", giving "Welcome back, User!".
            onLoginSuccess("Welcome back, ${state.userName ?: "User"}!")
        }
    }

    // Steps with labels and index
    val steps = listOf("Liveness", "Fingers", "Fingerprint", "Login")
    // This when is an expression with no else branch, so it must cover every LoginStep value.
    // FACE_MATCH and SUCCESS both map to index 3, so the indicator shows the "Login" label for
    // both.
    val currentStepIndex = when (state.currentStep) {
        LoginStep.LIVENESS -> 0
        LoginStep.FINGER_CHALLENGE -> 1
        LoginStep.FINGERPRINT -> 2
        LoginStep.FACE_MATCH, LoginStep.SUCCESS -> 3
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("KYC Login") },
                navigationIcon = {
                    IconButton(onClick = {
                        if (state.currentStep == LoginStep.LIVENESS) {
                            // On the first step, back leaves the screen. On later steps, goBack
                            // keeps the user inside the flow.
                            onNavigateBack()
                        } else {
                            viewModel.goBack()
                        }
                    }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                    }
                }
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier.fillMaxSize().padding(paddingValues),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Step Indicator
            StepIndicator(
                steps = steps,
                currentStep = currentStepIndex,
                modifier = Modifier.padding(vertical = 16.dp)
            )

            // Step Content (align top)
            Box(
                modifier = Modifier.fillMaxSize().weight(1f),
                contentAlignment = Alignment.TopStart
            ) {
                // Which composable appears depends only on currentStep. Moving between steps is
                // left to the view model callbacks wired into each branch.
                when (state.currentStep) {
                    LoginStep.LIVENESS -> {
                        FaceLivenessStep(
                            livenessMessage = state.livenessMessage,
                            livenessCompleted = state.livenessCompleted,
                            blinkProgress = viewModel.getBlinkProgress(),
                            onLivenessFrame = { bitmap, prob ->
                                viewModel.processLivenessFrame(bitmap, prob)
                            },
                            onContinue = viewModel::completeLiveness
                        )
                    }

                    // The required fingers come from state.targetFingers, and the button's loading
                    // state follows the shared isLoading flag.
                    LoginStep.FINGER_CHALLENGE -> {
                        FingerChallengeStep(
                            requiredFingers = state.targetFingers,
                            onVerify = viewModel::verifyFingerChallenge,
                            isLoading = state.isLoading
                        )
                    }

                    LoginStep.FINGERPRINT -> {
                        FingerprintVerifyStep(
                            onVerify = viewModel::verifyFingerprint,
                            isLoading = state.isLoading
                        )
                    }

                    // Only an empty box is drawn for these steps, so the loading overlay is the
                    // sole visible feedback.
                    LoginStep.FACE_MATCH, LoginStep.SUCCESS -> {
                        // Progress handled by LoadingOverlay
                        Box(modifier = Modifier.fillMaxSize())
                    }
                }
            }
        }

        // Loading overlay
        LoadingOverlay(
            isVisible = state.isLoading,
            message = when (state.currentStep) {
                // The message follows the current step, so loading during FINGER_CHALLENGE, for
                // example, shows "Processing...".
                LoginStep.FINGERPRINT -> "Verifying fingerprint..."
                LoginStep.FACE_MATCH -> "Matching face..."
                else -> "Processing..."
            }
        )

        // Error dialog
        ErrorDialog(
            error = state.error,
            onDismiss = viewModel::clearError,
            onRetry = {
                if (state.currentStep == LoginStep.FACE_MATCH) {
                    // Retry does something only on FACE_MATCH. On any other step it does nothing,
                    // and onDismiss calling clearError is the only action that changes state.
                    viewModel.retryFaceLogin()
                }
            }
        )
    }
}

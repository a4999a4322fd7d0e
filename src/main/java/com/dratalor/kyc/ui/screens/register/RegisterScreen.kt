/*
 * Runs a five-step registration flow entirely from RegisterViewModel's state. The screen collects
 * that state, maps the current RegistrationStep to an index for the step indicator, and shows only
 * the matching step composable. Each step sends edits, camera frames and captures back to
 * view-model methods, and step changes reach the screen only as new state. A keyed effect turns
 * the registrationComplete flag into a single onRegistrationComplete call, and the loading overlay
 * and error dialog are layered over whichever step is shown.
 */
package com.dratalor.kyc.ui.screens.register

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.dratalor.kyc.domain.models.RegistrationStep
import com.dratalor.kyc.ui.components.ErrorDialog
import com.dratalor.kyc.ui.components.LoadingOverlay
import com.dratalor.kyc.ui.components.StepIndicator
import com.dratalor.kyc.ui.screens.register.steps.ConfirmationStep
import com.dratalor.kyc.ui.screens.register.steps.FourFingerStep
import com.dratalor.kyc.ui.screens.register.steps.IdCaptureStep
import com.dratalor.kyc.ui.screens.register.steps.LivenessStep
import com.dratalor.kyc.ui.screens.register.steps.PersonalInfoStep

/**
 * Registration screen with 5 steps:
 * 1. Personal Information
 * 2. Liveness Detection (blink verification)
 * 3. ID Capture (front and back)
 * 4. Fingerprint Capture (index, middle, ring and little finger)
 * 5. Confirmation
 */
@Composable
fun RegisterScreen(
    onNavigateBack: () -> Unit,
    onRegistrationComplete: (String) -> Unit,
    viewModel: RegisterViewModel = hiltViewModel()
) {
    // collectAsState recomposes the screen on every new emission, and all the branches below read
    // from this one snapshot, so a step's inputs and the indicator index always come from the same
    // state.
    val state by viewModel.state.collectAsState()
    
    // Handle registration completion
    LaunchedEffect(state.registrationComplete) {
        // The effect is keyed on registrationComplete, so this check runs when the flag changes
        // rather than on every recomposition. The callback therefore fires once when the flag
        // turns true, and nothing happens if it later flips back to false.
        if (state.registrationComplete) {
            // fullName is read when the effect runs, so the message uses the name held in state at
            // the moment completion is reported.
            onRegistrationComplete("Registration successful! Welcome, ${state.fullName}")
        }
    }
    
    // These labels must keep the same order as the indices assigned below, because StepIndicator
    // receives both the list and an index into it. For example, LIVENESS maps to 1, which selects
    // "Liveness".
    val steps = listOf("Info", "Liveness", "ID", "Fingerprint", "Confirm")
    // This when is used as an expression over the enum with no else branch. Adding a
    // RegistrationStep value therefore stops compilation here until the new value is given an
    // index.
    val currentStepIndex = when (state.currentStep) {
        RegistrationStep.PERSONAL_INFO -> 0
        RegistrationStep.LIVENESS -> 1
        RegistrationStep.ID_CAPTURE -> 2
        RegistrationStep.FINGERPRINT -> 3
        RegistrationStep.CONFIRMATION -> 4
    }
    
    // LoadingOverlay and ErrorDialog are emitted after the Column inside the same content lambda,
    // so they are composed above the step content rather than in place of it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Register") },
                navigationIcon = {
                    IconButton(onClick = { 
                        if (state.currentStep == RegistrationStep.PERSONAL_INFO) {
                            // Only the first step leaves the screen through the back arrow, and no
                            // view-model call is made before navigating away.
                            onNavigateBack()
                        } else {
                            // On every later step, the back arrow asks the view model to move back
                            // within the flow instead of leaving.
                            viewModel.goBack()
                        }
                    }) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Step indicator
            StepIndicator(
                steps = steps,
                currentStep = currentStepIndex,
                modifier = Modifier.padding(vertical = 16.dp)
            )
            
            // Step content
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .weight(1f),
                contentAlignment = Alignment.TopStart
            ) {
                // Only one step composable is in composition at a time. When currentStep changes,
                // the previous step leaves composition, and any remember-held state inside it is
                // dropped.
                when (state.currentStep) {
                    RegistrationStep.PERSONAL_INFO -> {
                        // The fields are controlled: their text comes from state, and each edit
                        // goes to an update method. A typed character appears only once the view
                        // model emits a state that contains it.
                        PersonalInfoStep(
                            fullName = state.fullName,
                            email = state.email,
                            phone = state.phone,
                            onFullNameChange = viewModel::updateFullName,
                            onEmailChange = viewModel::updateEmail,
                            onPhoneChange = viewModel::updatePhone,
                            onContinue = viewModel::proceedFromPersonalInfo,
                            isLoading = state.isLoading
                        )
                    }
                    
                    RegistrationStep.LIVENESS -> {
                        // Each camera frame and its eye probability are forwarded to
                        // processLivenessFrame. The blink count, message and completion flags come
                        // back only through state, and canProceedFromLiveness is passed in to
                        // govern continuing.
                        LivenessStep(
                            blinkCount = state.blinkCount,
                            livenessMessage = state.livenessMessage,
                            livenessCompleted = state.livenessCompleted,
                            canProceed = state.canProceedFromLiveness,
                            onLivenessFrame = { bitmap, eyeProb ->
                                viewModel.processLivenessFrame(bitmap, eyeProb)
                            },
                            onContinue = viewModel::completeLiveness
                        )
                    }
                    
                    RegistrationStep.ID_CAPTURE -> {
                        // Only the presence of each side is passed, derived from null checks on
                        // the stored images, so the step never receives the bitmaps themselves.
                        IdCaptureStep(
                            hasFrontImage = state.idFrontImage != null,
                            hasBackImage = state.idBackImage != null,
                            onCaptureFront = viewModel::captureIdFront,
                            onCaptureBack = viewModel::captureIdBack,
                            isLoading = state.isLoading
                        )
                    }
                    
                    RegistrationStep.FINGERPRINT -> {
                        // The four images in the capture data are unpacked into named arguments,
                        // which keeps each finger matched to its parameter regardless of argument
                        // order.
                        FourFingerStep(
                            onCapture = { captureData -> 
                                viewModel.captureFourFingerprints(
                                    indexImage = captureData.index,
                                    middleImage = captureData.middle,
                                    ringImage = captureData.ring,
                                    littleImage = captureData.little
                                )
                            },
                            isLoading = state.isLoading
                        )
                    }
                    
                    RegistrationStep.CONFIRMATION -> {
                        // Both the single-fingerprint fields and the four per-finger raw and
                        // processed images are passed on. The state's processedIndexImage-style
                        // names feed the processedIndexFingerImage-style parameters, so renaming
                        // either side means updating this mapping.
                        ConfirmationStep(
                            fullName = state.fullName,
                            email = state.email,
                            phone = state.phone,
                            idDocumentType = state.idDocumentType,
                            idDocumentNumber = state.idDocumentNumber,
                            idFullName = state.idFullName,
                            faceMatchConfidence = state.faceMatchConfidence,
                            faceImage = state.faceImage,
                            idFrontImage = state.idFrontImage,
                            idBackImage = state.idBackImage,
                            fingerprintImage = state.fingerprintImage,
                            processedFingerprintImage = state.processedFingerprintImage,
                            // 4-finger support
                            indexFingerImage = state.indexFingerImage,
                            middleFingerImage = state.middleFingerImage,
                            ringFingerImage = state.ringFingerImage,
                            littleFingerImage = state.littleFingerImage,
                            processedIndexFingerImage = state.processedIndexImage,
                            processedMiddleFingerImage = state.processedMiddleImage,
                            processedRingFingerImage = state.processedRingImage,
                            processedLittleFingerImage = state.processedLittleImage,
                            onSubmit = viewModel::submitRegistration,
                            isLoading = state.isLoading
                        )
                    }
                }
            }
        }
        
        // Loading overlay
        LoadingOverlay(isVisible = state.isLoading)
        
        // Error dialog
        ErrorDialog(
            error = state.error,
            onDismiss = viewModel::clearError,
            onRetry = viewModel::retryCurrentStep
        )
    }
}

/*
 * Drives a step-by-step registration flow: personal info, liveness, ID capture, fingerprint, then
 * confirmation. All screen data lives in one RegistrationState held in a StateFlow, and each
 * public method copies it with new values and sometimes launches a repository call in
 * viewModelScope. A session is requested at construction, and every upload needs its sessionId, so
 * those calls return early while it is null. Later steps depend on earlier ones: liveness supplies
 * the face image and captureIdFront supplies the front image, and captureIdBack needs both before
 * it uploads.
 */
package com.dratalor.kyc.ui.screens.register

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dratalor.kyc.data.local.PreferencesManager
import com.dratalor.kyc.data.repository.KycRepository
import com.dratalor.kyc.domain.models.RegistrationState
import com.dratalor.kyc.domain.models.RegistrationStep
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class RegisterViewModel @Inject constructor(
    private val repository: KycRepository,
    private val preferencesManager: PreferencesManager
) : ViewModel() {

    companion object {
        private const val TAG = "RegisterViewModel"
    }

    /**
     * The only mutable copy of the state; changes go through update with copy, so coroutine
     * callbacks that finish together each read and write a consistent snapshot.
     */
    private val _state = MutableStateFlow(RegistrationState())
    val state: StateFlow<RegistrationState> = _state.asStateFlow()

    // Liveness detection state (local detection)
    private var framesSent = 0
    /**
     * Wall-clock time in milliseconds of the last frame sent to the backend; because it starts at
     * 0, the first frame always passes the throttle. framesSent only numbers frames in log output.
     */
    private var lastFrameTime = 0L

    // Local blink detection state (for immediate feedback)
    private var wasEyesClosed = false
    /**
     * Set on every liveness frame to whether an eye-open probability was supplied; the shown code
     * never reads it.
     */
    private var localFaceDetected = false

    init {
        Log.d(TAG, "ViewModel initialized, starting session...")
        // Starting here means the sessionId is usually ready by the time the user leaves the
        // personal info step; if it fails, retryCurrentStep on PERSONAL_INFO starts it again.
        startSession()
    }

    private fun startSession() {
        viewModelScope.launch {
            // Loading is shown and any old error cleared before the request; both result branches
            // set isLoading back to false.
            _state.update { it.copy(isLoading = true, error = null) }
            Log.d(TAG, "Calling repository.startSession()")

            repository.startSession()
                .onSuccess { sessionId ->
                    Log.d(TAG, "Session started successfully: $sessionId")
                    _state.update { it.copy(sessionId = sessionId, isLoading = false) }
                }
                .onFailure { error ->
                    Log.e(TAG, "Failed to start session: ${error.message}", error)
                    // Throwable.message can be null, so a failure may leave error null while
                    // loading stops.
                    _state.update { it.copy(isLoading = false, error = error.message) }
                }
        }
    }

    /**
     * These setters store input as typed, with no validation or trimming.
     */
    fun updateFullName(name: String) {
        _state.update { it.copy(fullName = name) }
    }

    fun updateEmail(email: String) {
        _state.update { it.copy(email = email) }
    }

    fun updatePhone(phone: String) {
        _state.update { it.copy(phone = phone) }
    }

    fun proceedFromPersonalInfo() {
        Log.d(TAG, "Proceeding to LIVENESS step, sessionId=${_state.value.sessionId}")
        // Moves on without checking the entered fields or the session; with no sessionId, liveness
        // frames are ignored until one arrives.
        _state.update { it.copy(currentStep = RegistrationStep.LIVENESS) }
    }

    /**
     * Process a frame for liveness detection with local eye state tracking.
     * Every frame updates the local blink state; only the API call is throttled to 500ms.
     */
    fun processLivenessFrame(bitmap: Bitmap, eyeOpenProbability: Float?) {
        val sessionId = _state.value.sessionId
        if (sessionId == null) {
            // Frames are dropped, not queued, while there is no session.
            Log.w(TAG, "processLivenessFrame called but sessionId is null!")
            return
        }

        // ===== EVERY FRAME: Update local blink detection for instant UI feedback =====
        localFaceDetected = eyeOpenProbability != null

        // Blink tracking runs on every frame, before the throttle, because a blink is shorter than
        // the 500 ms gap between API calls and sampling only sent frames could miss it.
        checkForBlink(eyeOpenProbability)

        // If locally complete, mark it immediately (no need to wait for server)
        if (_state.value.blinkCount >= 2 && !_state.value.livenessCompleted) {
            Log.d(TAG, "*** LOCAL LIVENESS COMPLETE! *** blinkCount=${_state.value.blinkCount}")
            // This runs once, when the second blink is counted. That happens on a frame whose
            // probability just rose above 0.6, so the stored face image shows open eyes, and
            // livenessCompleted keeps later frames from replacing it here.
            _state.update {
                it.copy(
                    livenessMessage = "Verifying with server...",
                    livenessCompleted = true,
                    faceImage = bitmap
                )
            }
        }

        // ===== THROTTLE: Only send frames to backend API every 500ms =====
        val currentTime = System.currentTimeMillis()
        // Example: lastFrameTime 1000 and a frame at 1300 gives 300 < 500, so nothing is sent. A
        // frame at 1500 is sent and lastFrameTime becomes 1500. If the clock moves backwards the
        // difference is negative and frames are skipped until it catches up.
        if (currentTime - lastFrameTime < 500) return
        lastFrameTime = currentTime

        framesSent++

        Log.d(TAG, "processLivenessFrame #$framesSent - eyeProb=$eyeOpenProbability, blinkCount=${_state.value.blinkCount}, localComplete=${_state.value.livenessCompleted}, backendConfirmed=${_state.value.backendLivenessConfirmed}")

        // Each sent frame starts its own coroutine, so responses can arrive in any order. The flag
        // checks below keep a late response from undoing earlier progress, and failures are only
        // logged, so capture goes on.
        viewModelScope.launch {
            repository.processLivenessFrame(sessionId, bitmap)
                .onSuccess { response ->
                    val feedback = response.feedback.firstOrNull() ?: ""
                    Log.d(TAG, "Liveness API: faceDetected=${response.faceDetected}, livenessDetected=${response.livenessDetected}")

                    // ===== BACKEND LIVENESS: Check if backend confirms liveness =====
                    if (response.livenessDetected && !_state.value.backendLivenessConfirmed) {
                        Log.d(TAG, "*** BACKEND LIVENESS CONFIRMED! ***")
                        _state.update { it.copy(livenessMessage = "Liveness verified!", backendLivenessConfirmed = true) }
                    }

                    // ===== UPDATE UI (only if not already locally complete) =====
                    if (!_state.value.livenessCompleted) {
                        _state.update {
                            it.copy(
                                livenessMessage = feedback.ifEmpty {
                                    if (response.faceDetected) "Face detected - please blink"
                                    else "Position your face in the oval"
                                },
                                faceImage = if (response.faceDetected) bitmap else it.faceImage
                            )
                        }
                    }
                }
                .onFailure { error ->
                    Log.e(TAG, "Liveness API failed: ${error.message}", error)
                }
        }
    }

    /**
     * Local blink detection based on eye open probability
     */
    private fun checkForBlink(eyeOpenProbability: Float?) {
        // No probability means no face this frame; wasEyesClosed is kept, so a closure can be
        // completed when the face returns.
        if (eyeOpenProbability == null) return

        // The gap between the two thresholds stops noise around one value from counting blinks.
        // Example: 0.8 then 0.2 marks the eyes closed, 0.45 changes nothing, and 0.7 counts one
        // blink.
        val eyesClosed = eyeOpenProbability < 0.3f
        val eyesOpen = eyeOpenProbability > 0.6f

        if (eyesClosed && !wasEyesClosed) {
            wasEyesClosed = true
            Log.d(TAG, "Eyes CLOSED (prob=$eyeOpenProbability)")
        } else if (eyesOpen && wasEyesClosed) {
            wasEyesClosed = false
            // The count stops at 2, the number processLivenessFrame needs to mark liveness
            // complete.
            if (_state.value.blinkCount < 2) {
                val newCount = _state.value.blinkCount + 1
                Log.d(TAG, "*** BLINK DETECTED! *** Count: $newCount/2")
                _state.update { it.copy(blinkCount = newCount) }
            }
        }
    }

    fun completeLiveness() {
        Log.d(TAG, "completeLiveness called, moving to ID_CAPTURE")
        // Neither liveness flag is checked here; the caller decides when the step is done.
        _state.update { it.copy(currentStep = RegistrationStep.ID_CAPTURE) }
    }

    fun captureIdFront(bitmap: Bitmap) {
        Log.d(TAG, "ID front captured, size=${bitmap.width}x${bitmap.height}")
        // Only stored; the upload waits for captureIdBack, which reads this image from state.
        _state.update { it.copy(idFrontImage = bitmap) }
        // Don't upload yet - wait until back side is captured
    }

    fun captureIdBack(bitmap: Bitmap) {
        Log.d(TAG, "ID back captured, uploading both sides...")
        _state.update { it.copy(idBackImage = bitmap) }

        // The back image is kept even when one of these returns early; in that case nothing is
        // uploaded and neither loading nor an error is set.
        val sessionId = _state.value.sessionId ?: return
        val frontImage = _state.value.idFrontImage ?: return
        val faceImage = _state.value.faceImage ?: return
        _state.update { it.copy(isLoading = true) }

        viewModelScope.launch {
            // The back side is sent from the parameter, while the front and face images come from
            // state.
            repository.uploadIdBothSides(sessionId, frontImage, bitmap, faceImage)
                .onSuccess { response ->
                    val idData = response.idData
                    Log.d(TAG, "ID upload success: ${idData?.fullName}")
                    _state.update {
                        it.copy(
                            currentStep = RegistrationStep.FINGERPRINT,
                            isLoading = false,
                            // Save extracted ID data for confirmation
                            idDocumentType = idData?.documentType,
                            idDocumentNumber = idData?.documentNumber,
                            idFullName = idData?.fullName,
                            idDateOfBirth = idData?.dateOfBirth,
                            idExpiryDate = idData?.expiryDate,
                            faceMatchConfidence = response.facePreVerification?.confidence
                                ?: response.verificationResult?.faceMatch?.confidence
                                ?: 0f
                        )
                    }
                }
                .onFailure { error ->
                    Log.e(TAG, "ID upload failed: ${error.message}", error)
                    // On failure the step stays at ID_CAPTURE, so the user can capture again or
                    // call retryCurrentStep.
                    _state.update { it.copy(isLoading = false, error = error.message) }
                }
        }
    }

    fun captureFingerprint(bitmap: Bitmap) {
        Log.d(TAG, "Fingerprint captured, uploading...")
        _state.update { it.copy(fingerprintImage = bitmap) }

        // The image is stored even when there is no session yet, but then no upload starts.
        val sessionId = _state.value.sessionId ?: return
        _state.update { it.copy(isLoading = true) }

        viewModelScope.launch {
            repository.uploadFingerprint(sessionId, bitmap)
                .onSuccess { response ->
                    Log.d(TAG, "Fingerprint upload success: enrolled=${response.fingerprintEnrolled}")
                    // Decode base64 processed fingerprint for preview
                    val decodedBitmap = response.processedFingerprint?.let { base64 ->
                        try {
                            // Bad base64 throws and is caught, and bytes that are not an image
                            // make decodeByteArray return null. Either way the preview is null,
                            // but the step still moves to CONFIRMATION.
                            val bytes = Base64.decode(base64, Base64.DEFAULT)
                            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                        } catch (e: Exception) {
                            Log.w(TAG, "Failed to decode processed fingerprint: ${e.message}")
                            null
                        }
                    }
                    _state.update {
                        it.copy(
                            currentStep = RegistrationStep.CONFIRMATION,
                            isLoading = false,
                            processedFingerprintImage = decodedBitmap
                        )
                    }
                }
                .onFailure { error ->
                    Log.e(TAG, "Fingerprint upload failed: ${error.message}", error)
                    _state.update { it.copy(isLoading = false, error = error.message) }
                }
        }
    }

    /**
     * Any finger image may be null and is stored and passed to the repository unchanged.
     */
    fun captureFourFingerprints(
        indexImage: Bitmap?,
        middleImage: Bitmap?,
        ringImage: Bitmap?,
        littleImage: Bitmap?
    ) {
        Log.d(TAG, "4-finger capture, uploading...")
        _state.update {
            it.copy(
                indexFingerImage = indexImage,
                middleFingerImage = middleImage,
                ringFingerImage = ringImage,
                littleFingerImage = littleImage
            )
        }

        val sessionId = _state.value.sessionId ?: return
        _state.update { it.copy(isLoading = true) }

        viewModelScope.launch {
            repository.uploadFourFingerprints(sessionId, indexImage, middleImage, ringImage, littleImage)
                .onSuccess { response ->
                    Log.d(TAG, "4-finger upload success: enrolled=${response.fingerprintsEnrolled}")
                    _state.update {
                        it.copy(
                            currentStep = RegistrationStep.CONFIRMATION,
                            isLoading = false,
                            processedIndexImage = decodeBase64Image(response.indexResult?.processedImage),
                            processedMiddleImage = decodeBase64Image(response.middleResult?.processedImage),
                            processedRingImage = decodeBase64Image(response.ringResult?.processedImage),
                            processedLittleImage = decodeBase64Image(response.littleResult?.processedImage)
                        )
                    }
                }
                .onFailure { error ->
                    Log.e(TAG, "4-finger upload failed: ${error.message}", error)
                    _state.update { it.copy(isLoading = false, error = error.message) }
                }
        }
    }

    /**
     * Returns null for a null input or for data that cannot be decoded, never throwing.
     */
    private fun decodeBase64Image(base64: String?): Bitmap? {
        return base64?.let {
            try {
                val bytes = Base64.decode(it, Base64.DEFAULT)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            } catch (e: Exception) {
                Log.w(TAG, "Failed to decode processed finger: ${e.message}")
                null
            }
        }
    }

    fun submitRegistration() {
        val sessionId = _state.value.sessionId ?: return
        // The name read from the ID is preferred. If the upload gave no name, the typed fullName
        // is used.
        val fullName = _state.value.idFullName ?: _state.value.fullName
        Log.d(TAG, "Confirming registration for $fullName, sessionId=$sessionId")
        viewModelScope.launch {
            // Save the registered user locally
            preferencesManager.saveUser(sessionId, fullName)
            _state.update {
                it.copy(
                    userId = sessionId,
                    registrationComplete = true
                )
            }
            Log.d(TAG, "Registration complete! User saved: $fullName")
        }
    }

    fun goBack() {
        val currentStep = _state.value.currentStep
        // Only the step changes; captured images and extracted data stay, so going forward again
        // reuses them.
        val previousStep = when (currentStep) {
            RegistrationStep.LIVENESS -> RegistrationStep.PERSONAL_INFO
            RegistrationStep.ID_CAPTURE -> RegistrationStep.LIVENESS
            RegistrationStep.FINGERPRINT -> RegistrationStep.ID_CAPTURE
            RegistrationStep.CONFIRMATION -> RegistrationStep.FINGERPRINT
            else -> currentStep
        }
        Log.d(TAG, "Going back from $currentStep to $previousStep")
        _state.update { it.copy(currentStep = previousStep) }
    }

    fun retryCurrentStep() {
        Log.d(TAG, "Retrying current step: ${_state.value.currentStep}")
        // Error and loading are cleared first. A request still running will still update state
        // when it finishes.
        _state.update { it.copy(error = null, isLoading = false) }
        // Reset state for the current step
        when (_state.value.currentStep) {
            RegistrationStep.LIVENESS -> {
                // wasEyesClosed is reset with the count so that a half-finished blink from before
                // the retry is not completed. The throttle timestamp is kept.
                wasEyesClosed = false
                _state.update { it.copy(blinkCount = 0, livenessCompleted = false, backendLivenessConfirmed = false, livenessMessage = "Position your face in the oval") }
            }
            RegistrationStep.ID_CAPTURE -> {
                // Only the images are cleared; ID fields extracted by an earlier upload stay in
                // state.
                _state.update { it.copy(idFrontImage = null, idBackImage = null) }
            }
            RegistrationStep.FINGERPRINT -> {
                _state.update {
                    it.copy(
                        fingerprintImage = null,
                        indexFingerImage = null, middleFingerImage = null,
                        ringFingerImage = null, littleFingerImage = null,
                        processedIndexImage = null, processedMiddleImage = null,
                        processedRingImage = null, processedLittleImage = null
                    )
                }
            }
            RegistrationStep.CONFIRMATION -> {}
            // A new session is requested only when none exists, so retrying here never replaces a
            // live session.
            RegistrationStep.PERSONAL_INFO -> {
                // Retry session initialization
                if (_state.value.sessionId == null) startSession()
            }
        }
    }

    fun clearError() {
        // Clears only the message, leaving step and loading state unchanged.
        _state.update { it.copy(error = null) }
    }
}

/*
 * Runs a multi-step login. A login session is opened when the object is created. Blinks are
 * counted from the eye-open probability of each frame, and throttled frames go to the repository
 * for face feedback. After liveness, an optional finger-count challenge, a face match and an
 * optional fingerprint check follow before the user is saved and success is set. All UI-visible
 * data lives in one immutable LoginState inside a MutableStateFlow and changes only through copy.
 * Blink counters and the throttle timestamp are plain fields outside it. Each repository step
 * reads loginSessionId from state and returns silently while it is null; on failure it writes the
 * message to error and clears isLoading.
 */
package com.dratalor.kyc.ui.screens.login

import android.graphics.Bitmap
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dratalor.kyc.data.local.PreferencesManager
import com.dratalor.kyc.data.repository.KycRepository
import com.dratalor.kyc.domain.models.LoginState
import com.dratalor.kyc.domain.models.LoginStep
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Hilt supplies the repository and the preferences manager. Every method reads the current
 * LoginState snapshot from _state.value and writes back through update.
 */
@HiltViewModel
class LoginViewModel @Inject constructor(
    private val repository: KycRepository,
    private val preferencesManager: PreferencesManager
) : ViewModel() {

    /**
     * update applies its copy to the latest value atomically, so callbacks from concurrently
     * launched coroutines do not lose each other's field changes.
     */
    private val _state = MutableStateFlow(LoginState())
    /**
     * Read-only view that the UI collects. Only this class can change the state.
     */
    val state: StateFlow<LoginState> = _state.asStateFlow()

    // Liveness tracking - needs 2 blinks
    private var blinkCount = 0
    /**
     * Holds whether the last decisive reading was below the closed threshold. A blink is counted
     * only on the closed-to-open transition, so one long closure counts once.
     */
    private var wasEyesClosed = false
    /**
     * Starts at 0, so the first frame after creation always passes the 500 ms throttle.
     */
    private var lastFrameTime = 0L

    /**
     * The session request starts on construction, and loginSessionId arrives later. Frames that
     * arrive before it are dropped by processLivenessFrame.
     */
    init {
        Log.d(TAG, "LoginViewModel initialized, starting login session...")
        startLoginSession()
    }

    /**
     * isLoading is set and any old error cleared before the request. On success only
     * loginSessionId and isLoading change, so the rest of the state stays at its defaults.
     */
    private fun startLoginSession() {
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, error = null) }
            repository.startLoginSession()
                .onSuccess { sessionId ->
                    Log.d(TAG, "Login session started: $sessionId")
                    _state.update { it.copy(loginSessionId = sessionId, isLoading = false) }
                }
                .onFailure { e ->
                    Log.e(TAG, "Failed to start login session: ${e.message}", e)
                    _state.update { it.copy(isLoading = false, error = e.message) }
                }
        }
    }

    /**
     * Process liveness frame - called for each camera frame
     * Uses eyeOpenProbability for immediate blink detection
     */
    fun processLivenessFrame(bitmap: Bitmap, eyeOpenProbability: Float?) {
        val sessionId = _state.value.loginSessionId
        // Without a session, not even blink detection runs. Blinks made before the session id
        // arrives are therefore not counted.
        if (sessionId == null) {
            Log.w(TAG, "processLivenessFrame called but loginSessionId is null!")
            return
        }

        // IMMEDIATE blink detection - check on EVERY frame!
        checkForBlink(eyeOpenProbability)

        // Check if liveness already completed (2 blinks detected)
        if (blinkCount >= BLINKS_REQUIRED && !_state.value.livenessCompleted) {
            Log.d(TAG, "*** LOGIN LIVENESS COMPLETE! *** blinkCount=$blinkCount")
            // The !livenessCompleted guard makes this fire once per attempt. The frame that
            // completes liveness becomes faceImage, which performFaceLogin sends. Blink detection
            // runs before the throttle, so every frame counts toward blinks, and only backend
            // calls are limited.
            _state.update {
                it.copy(
                    livenessCompleted = true,
                    livenessMessage = "Liveness verified!",
                    faceImage = bitmap
                )
            }
        }

        // Throttle API calls to every 500ms
        val currentTime = System.currentTimeMillis()
        // Example: frames at 1000, 1300 and 1520 ms after a send at 1000 ms. The frame at 1300
        // returns here (300 < 500), and the frame at 1520 is sent (520 ≥ 500).
        if (currentTime - lastFrameTime < 500) {
            return
        }
        // The timestamp is set before the request is launched. The next window is measured from
        // this send whether or not the call later succeeds.
        lastFrameTime = currentTime

        Log.d(TAG, "processLivenessFrame - eyeProb=$eyeOpenProbability, blinkCount=$blinkCount, livenessCompleted=${_state.value.livenessCompleted}")

        // Send frame to backend for face detection (parallel, doesn't block UI)
        viewModelScope.launch {
            // The callback re-reads livenessCompleted, so a response that arrives after blinks
            // completed liveness does not overwrite "Liveness verified!" or the captured face
            // image.
            repository.processLoginLivenessFrame(sessionId, bitmap)
                .onSuccess { response ->
                    Log.d(TAG, "Liveness API success: faceDetected=${response.faceDetected}, livenessDetected=${response.livenessDetected}")
                    // Only update feedback if liveness not completed yet
                    if (!_state.value.livenessCompleted) {
                        // The server's first feedback string wins when it exists and is non-empty.
                        // An empty list or an empty first string falls back to this local text.
                        // faceImage is replaced only when a face was detected; otherwise the
                        // previous image is kept.
                        val feedback = when {
                            response.faceDetected -> "Face detected - please blink"
                            else -> "Position your face in the oval"
                        }
                        _state.update {
                            it.copy(
                                livenessMessage = response.feedback.firstOrNull()?.ifEmpty { feedback } ?: feedback,
                                faceImage = if (response.faceDetected) bitmap else it.faceImage
                            )
                        }
                    }
                }
                .onFailure { e ->
                    Log.e(TAG, "Liveness API failed: ${e.message}", e)
                }
        }
    }

    /**
     * The two thresholds form a band. Readings between 0.3 and 0.6 change nothing, so jitter near
     * one threshold cannot count blinks. Example: 0.9, 0.2 (closed), 0.45 (no change), 0.8 (blink
     * 1). A null probability leaves the tracking untouched.
     */
    private fun checkForBlink(eyeOpenProbability: Float?) {
        if (eyeOpenProbability == null) return

        when {
            // Eyes closing (transitioning from open to closed)
            eyeOpenProbability < EYE_CLOSED_THRESHOLD && !wasEyesClosed -> {
                wasEyesClosed = true
                Log.d(TAG, "Eyes CLOSED (prob=$eyeOpenProbability)")
            }
            // Eyes opening (transitioning from closed to open) = blink complete
            eyeOpenProbability > EYE_OPEN_THRESHOLD && wasEyesClosed -> {
                wasEyesClosed = false
                // The count stops at BLINKS_REQUIRED, so getBlinkProgress never exceeds 1. Extra
                // blinks after completion are ignored.
                if (blinkCount < BLINKS_REQUIRED) {
                    blinkCount++
                    Log.d(TAG, "*** BLINK DETECTED! *** Count: $blinkCount/$BLINKS_REQUIRED")
                }
            }
        }
    }

    /**
     * Liveness completed - transition to next step
     */
    fun completeLiveness() {
        // This method does not check livenessCompleted itself; it relies on the caller. If
        // faceImage is still null, performFaceLogin returns without changing state.
        Log.d(TAG, "completeLiveness called, fingerChallengeRequired=${_state.value.fingerChallengeRequired}")

        // Check if finger challenge is required
        if (_state.value.fingerChallengeRequired) {
            startFingerChallenge()
        } else {
            performFaceLogin()
        }
    }

    private fun startFingerChallenge() {
        // isLoading is set only after the session check. A missing session leaves the state
        // untouched.
        val sessionId = _state.value.loginSessionId ?: return

        Log.d(TAG, "Starting finger challenge...")
        _state.update { it.copy(isLoading = true) }

        viewModelScope.launch {
            repository.startFingerChallenge(sessionId)
                .onSuccess { response ->
                    Log.d(TAG, "Finger challenge started: targetFingers=${response.targetFingers}")
                    // On success the step moves to FINGER_CHALLENGE and targetFingers comes from
                    // the server. On failure the step does not change and only error is shown.
                    _state.update {
                        it.copy(
                            currentStep = LoginStep.FINGER_CHALLENGE,
                            isLoading = false,
                            targetFingers = response.targetFingers
                        )
                    }
                }
                .onFailure { e ->
                    Log.e(TAG, "Finger challenge failed: ${e.message}", e)
                    _state.update { it.copy(isLoading = false, error = e.message) }
                }
        }
    }

    fun verifyFingerChallenge(bitmap: Bitmap) {
        val sessionId = _state.value.loginSessionId ?: return

        Log.d(TAG, "Verifying finger challenge...")
        _state.update { it.copy(isLoading = true) }

        viewModelScope.launch {
            repository.verifyFingerChallenge(sessionId, bitmap)
                .onSuccess { response ->
                    if (response.isMatch || response.completed) {
                        Log.d(TAG, "Finger challenge passed!")
                        _state.update {
                            it.copy(
                                fingerChallengeCompleted = true,
                                isLoading = false
                            )
                        }
                        // performFaceLogin sets isLoading to true again right after it was
                        // cleared. It also returns silently when faceImage is null, which leaves
                        // the step on FINGER_CHALLENGE with fingerChallengeCompleted set.
                        performFaceLogin()
                    } else {
                        Log.w(TAG, "Finger challenge failed: detected=${response.detectedFingers}, target=${response.targetFingers}")
                        _state.update {
                            it.copy(
                                isLoading = false,
                                error = response.message ?: "Wrong finger count. Please show ${_state.value.targetFingers} finger(s)."
                            )
                        }
                    }
                }
                .onFailure { e ->
                    Log.e(TAG, "Finger verify failed: ${e.message}", e)
                    _state.update { it.copy(isLoading = false, error = e.message) }
                }
        }
    }

    private fun performFaceLogin() {
        val sessionId = _state.value.loginSessionId ?: return
        val image = _state.value.faceImage ?: return
        val securityLevel = _state.value.securityLevel

        Log.d(TAG, "Performing face login with securityLevel=$securityLevel...")
        // The step becomes FACE_MATCH before the call. A failure then leaves currentStep at
        // FACE_MATCH, and retryFaceLogin uses that to send the user back to liveness.
        _state.update { it.copy(currentStep = LoginStep.FACE_MATCH, isLoading = true) }

        viewModelScope.launch {
            repository.faceLogin(sessionId, image, securityLevel)
                .onSuccess { response ->
                    Log.d(TAG, "Face login response: success=${response.success}, requiresFingerprint=${response.requiresFingerprint}")
                    if (response.success) {
                        // Check if fingerprint is required (from server response OR local state)
                        val needsFingerprint = response.requiresFingerprint || _state.value.fingerprintRequired
                        Log.d(TAG, "Fingerprint check: server=${response.requiresFingerprint}, local=${_state.value.fingerprintRequired}, final=$needsFingerprint")

                        if (needsFingerprint) {
                            // Fingerprint required - navigate to fingerprint step
                            Log.d(TAG, "Navigating to FINGERPRINT step for verification")
                            // userId and userName are stored here because verifyFingerprint
                            // returns immediately without a userId.
                            _state.update {
                                it.copy(
                                    currentStep = LoginStep.FINGERPRINT,
                                    isLoading = false,
                                    fingerprintRequired = true,
                                    userId = response.getResolvedUserId(),
                                    userName = response.getResolvedUserName()
                                )
                            }
                        } else {
                            // No fingerprint required - complete login immediately
                            completeLogin(response.getResolvedUserId(), response.getResolvedUserName(), response.getResolvedConfidence())
                        }
                    } else {
                        // Precedence for the error text is message, then error, then the fixed
                        // text.
                        val errorMsg = response.message ?: response.error ?: "Face not recognized. Please try again."
                        _state.update {
                            it.copy(
                                isLoading = false,
                                error = errorMsg
                            )
                        }
                    }
                }
                .onFailure { e ->
                    Log.e(TAG, "Face login failed: ${e.message}", e)
                    _state.update { it.copy(isLoading = false, error = e.message) }
                }
        }
    }

    fun verifyFingerprint(bitmap: Bitmap) {
        // userId is set only by a successful face match, so this step works only after
        // performFaceLogin reached the fingerprint branch.
        val userId = _state.value.userId ?: return
        val loginSessionId = _state.value.loginSessionId ?: return

        Log.d(TAG, "Verifying fingerprint for userId=$userId, loginSessionId=$loginSessionId")
        _state.update { it.copy(isLoading = true) }

        viewModelScope.launch {
            repository.verifyFingerprint(userId, loginSessionId, bitmap)
                .onSuccess { response ->
                    if (response.isMatch()) {
                        Log.d(TAG, "Fingerprint verified!")
                        _state.update { it.copy(fingerprintVerified = true) }
                        // userName comes from state, and confidence comes from the fingerprint
                        // response, not from the face match.
                        completeLogin(userId, _state.value.userName, response.confidence)
                    } else {
                        Log.w(TAG, "Fingerprint verification failed")
                        _state.update {
                            it.copy(
                                isLoading = false,
                                error = response.message ?: "Fingerprint verification failed. Please try again."
                            )
                        }
                    }
                }
                .onFailure { e ->
                    Log.e(TAG, "Fingerprint verify failed: ${e.message}", e)
                    _state.update { it.copy(isLoading = false, error = e.message) }
                }
        }
    }

    /**
     * The user is saved only when both id and name are non-null. SUCCESS is set in the same
     * coroutine after saveUser returns, so observers see success after that call.
     */
    private fun completeLogin(userId: String?, userName: String?, confidence: Float) {
        Log.d(TAG, "Login complete! userId=$userId, userName=$userName, confidence=$confidence")

        viewModelScope.launch {
            // Save user info to preferences
            if (userId != null && userName != null) {
                preferencesManager.saveUser(userId, userName)
            }

            _state.update {
                it.copy(
                    currentStep = LoginStep.SUCCESS,
                    isLoading = false,
                    loginSuccess = true,
                    userId = userId,
                    userName = userName,
                    loginConfidence = confidence
                )
            }
        }
    }

    fun goBack() {
        val currentStep = _state.value.currentStep
        // Only FINGER_CHALLENGE and FINGERPRINT have an earlier step. Every other step maps to
        // itself, so the update leaves it unchanged.
        val previousStep = when (currentStep) {
            LoginStep.FINGER_CHALLENGE -> LoginStep.LIVENESS
            LoginStep.FINGERPRINT -> if (_state.value.fingerChallengeRequired) LoginStep.FINGER_CHALLENGE else LoginStep.LIVENESS
            else -> currentStep
        }

        Log.d(TAG, "Going back from $currentStep to $previousStep")
        // Blink tracking and livenessCompleted are not reset. Returning to LIVENESS keeps the
        // earlier liveness result.
        _state.update { it.copy(currentStep = previousStep) }
    }

    fun clearError() {
        _state.update { it.copy(error = null) }
    }

    /**
     * isLoading is cleared together with error, so a retry is possible even while a request is
     * still marked as running.
     */
    fun retryFaceLogin() {
        Log.d(TAG, "Retrying from step: ${_state.value.currentStep}")

        // Clear error to allow retry
        _state.update { it.copy(error = null, isLoading = false) }

        // Re-trigger the appropriate step based on current state
        when (_state.value.currentStep) {
            // Blink tracking and faceImage are reset, so two fresh blinks are needed.
            // lastFrameTime is kept, so the throttle window continues.
            LoginStep.LIVENESS -> {
                // Reset liveness and let user try again
                blinkCount = 0
                wasEyesClosed = false
                _state.update {
                    it.copy(
                        livenessCompleted = false,
                        livenessMessage = "Position your face in the oval",
                        faceImage = null
                    )
                }
            }
            LoginStep.FINGER_CHALLENGE -> {
                // Keep finger challenge active for retry - don't reset targetFingers
                // User is still on the same step, just clear error and let them retry
            }
            // A failed match returns to LIVENESS with a cleared face image. A new frame must be
            // captured, because retrying with the same image is not supported here.
            LoginStep.FACE_MATCH -> {
                // Face matching failed - go back to liveness for retry
                blinkCount = 0
                wasEyesClosed = false
                _state.update {
                    it.copy(
                        currentStep = LoginStep.LIVENESS,
                        livenessCompleted = false,
                        livenessMessage = "Position your face in the oval",
                        faceImage = null
                    )
                }
            }
            LoginStep.FINGERPRINT -> {
                // Fingerprint failed - user stays on fingerprint step for retry
                // Error already cleared above, user can retry fingerprint scan
            }
            LoginStep.SUCCESS -> {
                // Already successful, no retry needed
            }
        }
    }

    /**
     * Restart login session (for starting fresh)
     */
    fun restartSession() {
        Log.d(TAG, "Restarting login session")
        // State goes back to its defaults, which drops loginSessionId. Frames are ignored until
        // the new session id arrives from startLoginSession.
        blinkCount = 0
        wasEyesClosed = false
        _state.update { LoginState() }
        startLoginSession()
    }

    /**
     * Fraction of the required blinks detected so far
     */
    fun getBlinkProgress(): Float = blinkCount.toFloat() / BLINKS_REQUIRED

    // EYE_CLOSED_THRESHOLD = 0.3 means eyes < 30% open (clearly closed)
    // EYE_OPEN_THRESHOLD = 0.6 means eyes > 60% open (clearly open)
    companion object {
        private const val TAG = "LoginViewModel"
        /**
         * Used both to complete liveness and to cap blinkCount. Example: one blink gives
         * getBlinkProgress 1/2 = 0.5.
         */
        private const val BLINKS_REQUIRED = 2
        private const val EYE_CLOSED_THRESHOLD = 0.3f
        private const val EYE_OPEN_THRESHOLD = 0.6f
    }
}

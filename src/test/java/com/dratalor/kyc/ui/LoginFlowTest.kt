package com.dratalor.kyc.ui

import android.content.Context
import android.graphics.Color
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dratalor.kyc.FlowTest
import com.dratalor.kyc.TestImages
import com.dratalor.kyc.data.local.PreferencesManager
import com.dratalor.kyc.registerUser
import com.dratalor.kyc.repositoryAt
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginFlowTest : FlowTest() {
    /** Liveness and the finger challenge, a wrong count first; returns when face login has run */
    private fun passLivenessAndFingerChallenge(skin: Int = TestImages.SKIN) {
        compose.mainClock.advanceTimeBy(1500)
        compose.onNodeWithText("Login").performClick()
        blinkUntil("Continue", skin)
        compose.onNodeWithText("Continue").performClick()

        waitFor("finger(s) to the camera")
        // The target is read from the prompt by keeping only its digits: "Show 3 finger(s) to the
        // camera" gives 3.
        val target = compose.onNodeWithText("finger(s) to the camera", substring = true).fetchSemanticsNode()
            .config[SemanticsProperties.Text].first().text.filter { it.isDigit() }.toInt()
        // target % 5 + 1 always differs from target, so this capture is a wrong count.
        capture("Capture", TestImages.hand(target % 5 + 1))
        waitFor("expected $target")
        compose.onNodeWithText("Dismiss").performClick()
        // After Dismiss the prompt still names the same target, so a wrong count does not draw a
        // new one.
        compose.onNodeWithText("Show $target finger(s) to the camera").assertExists()

        capture("Capture", TestImages.hand(target))
    }

    @Test
    fun aRegisteredUserLogsInWithFaceFingerCountAndFingerprint() {
        registerThroughTheApp()
        // This is the id saved by registration, compared below with the one login stores.
        val userSession = compose.activity.getSharedPreferences("kyc_prefs", Context.MODE_PRIVATE)
            .getString(PreferencesManager.KEY_USER_ID, null)
        compose.onNodeWithText("Back to Home").performClick()
        passLivenessAndFingerChallenge()

        // Face matched; the fingerprint step verifies one of the four captured fingertips
        capture("Capture Fingerprints", TestImages.hand(4))
        waitFor("Fingerprints Captured")
        compose.onNodeWithText("Verify").performClick()

        waitFor("Welcome back, ANA LIMA!")
        val prefs = compose.activity.getSharedPreferences("kyc_prefs", Context.MODE_PRIVATE)
        assertEquals(userSession, prefs.getString(PreferencesManager.KEY_USER_ID, null))
    }

    @Test
    fun anUnknownFaceShowsTheErrorAndRetryGoesBackToLiveness() {
        repositoryAt(app.server.baseUrl).registerUser(TestImages.hand(1))
        // A darker skin than the one registered is expected not to match, so face login answers
        // Face Not Recognized.
        passLivenessAndFingerChallenge(skin = Color.rgb(170, 110, 80))
        waitFor("Face Not Recognized")
        compose.onNodeWithText("Retry").performClick()
        waitFor("Blink 2 more time(s)")
    }
}

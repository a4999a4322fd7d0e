package com.dratalor.kyc.ui

import android.content.Context
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.dratalor.kyc.FlowTest
import com.dratalor.kyc.data.local.PreferencesManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegisterFlowTest : FlowTest() {

    @Test
    fun personalInfoContinuesOnlyWhenValid() {
        open("Register")
        // An email with nothing after the @ shows Invalid email and keeps Continue disabled.
        fillPersonalInfo(email = "ana.lima@")
        compose.onNodeWithText("Invalid email").assertExists()
        compose.onNodeWithText("Continue").assertIsNotEnabled()

        compose.onNode(hasSetTextAction() and hasText("Email Address")).performTextInput("example.com")
        compose.onNodeWithText("Continue").assertIsEnabled().performScrollTo().performClick()
        // Continuing starts liveness, whose prompt asks for two blinks.
        waitFor("Blink 2 more time(s)")
    }

    @Test
    fun registrationRunsFromLivenessThroughIdAndFingersToSuccess() {
        registerThroughTheApp()
        val prefs = compose.activity.getSharedPreferences("kyc_prefs", Context.MODE_PRIVATE)
        // The user name saved after registration is expected to be ANA LIMA.
        assertEquals("ANA LIMA", prefs.getString(PreferencesManager.KEY_USER_NAME, null))
        compose.onNodeWithText("Back to Home").performClick()
        waitFor("Welcome")
    }

    @Test
    fun aFailedSessionStartShowsTheErrorDialogAndRetryStartsItAgain() {
        // Stopping the server first makes the session start, which opening Register triggers, fail
        // as a network error.
        app.server.stop()
        open("Register")
        waitFor("Something Went Wrong")
        compose.onNodeWithText("Could not connect to server. Please try again.").assertExists()

        app.restartServer()
        compose.onNodeWithText("Retry").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Something Went Wrong").fetchSemanticsNodes().isEmpty() }
    }
}

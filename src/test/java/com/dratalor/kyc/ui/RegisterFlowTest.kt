package com.dratalor.kyc.ui

import android.content.Context
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.dratalor.kyc.FlowTest
import com.dratalor.kyc.TestImages
import com.dratalor.kyc.data.local.PreferencesManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegisterFlowTest : FlowTest() {

    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

    private fun fillPersonalInfo() {
        type("Full Name", "Ana Lima")
        type("Email Address", "ana.lima@example.com")
        type("Phone Number", "+84 912 345 678")
        compose.onNodeWithText("Continue").performScrollTo().performClick()
    }

    @Test
    fun personalInfoContinuesOnlyWhenValid() {
        open("Register")
        type("Full Name", "Ana Lima")
        type("Email Address", "ana.lima@")
        type("Phone Number", "+84 912 345 678")
        compose.onNodeWithText("Invalid email").assertExists()
        compose.onNodeWithText("Continue").assertIsNotEnabled()

        type("Email Address", "example.com")
        compose.onNodeWithText("Continue").assertIsEnabled().performScrollTo().performClick()
        waitFor("Blink 2 more time(s)")
    }

    @Test
    fun registrationRunsFromLivenessThroughIdAndFingersToSuccess() {
        open("Register")
        fillPersonalInfo()

        // Liveness: two local blinks and the server's confirmation
        blinkUntil("Continue to ID Capture")
        compose.onNodeWithText("Continue to ID Capture").performClick()

        // ID: front, then back, read by the server
        capture("Capture Front", TestImages.idFront("ID<0123456789<ANA LIMA<1990-01-15<2035-01-15"))
        capture("Capture Back", TestImages.idBack())

        // Four fingers: detected, cut out, enrolled
        capture("Capture Fingerprints", TestImages.hand(4))
        waitFor("Fingerprints Captured")
        compose.onNodeWithText("Enroll Fingerprints").performClick()

        // Confirmation shows what was gathered, with the processed finger images
        waitFor("Review & Submit")
        compose.onNodeWithText("ANA LIMA").assertExists()
        compose.onNodeWithText("0123456789").assertExists()
        compose.onNode(hasContentDescription("Index")).assertExists()
        compose.onNodeWithText("Submit").performScrollTo().performClick()

        waitFor("Registration successful! Welcome, Ana Lima")
        val prefs = compose.activity.getSharedPreferences("kyc_prefs", Context.MODE_PRIVATE)
        assertEquals("ANA LIMA", prefs.getString(PreferencesManager.KEY_USER_NAME, null))
        compose.onNodeWithText("Back to Home").performClick()
        waitFor("Welcome")
    }

    @Test
    fun aFailedSessionStartShowsTheErrorDialogAndRetryStartsItAgain() {
        app.server.stop()
        open("Register")
        waitFor("Something Went Wrong")
        compose.onNodeWithText("Could not connect to server. Please try again.").assertExists()

        app.restartServer()
        compose.onNodeWithText("Retry").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Something Went Wrong").fetchSemanticsNodes().isEmpty() }
    }
}

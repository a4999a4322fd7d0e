package com.dratalor.kyc.ui

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.dratalor.kyc.KycAppRule
import com.dratalor.kyc.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegisterFlowTest {
    private val app = KycAppRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    private fun openRegister() {
        compose.mainClock.advanceTimeBy(1500)
        compose.onNodeWithText("Register").performClick()
    }

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

    @Test
    fun personalInfoContinuesOnlyWhenValid() {
        openRegister()
        type("Full Name", "Ana Lima")
        type("Email Address", "ana.lima@")
        type("Phone Number", "+84 912 345 678")
        compose.onNodeWithText("Invalid email").assertExists()
        compose.onNodeWithText("Continue").assertIsNotEnabled()

        type("Email Address", "example.com")
        compose.onNodeWithText("Continue").assertIsEnabled().performScrollTo().performClick()
        waitForText("Blink 2 more time(s)")
    }

    @Test
    fun aFailedSessionStartShowsTheErrorDialogAndRetryStartsItAgain() {
        app.server.stop()
        openRegister()
        waitForText("Something Went Wrong")
        compose.onNodeWithText("Could not connect to server. Please try again.").assertExists()

        app.restartServer()
        compose.onNodeWithText("Retry").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Something Went Wrong").fetchSemanticsNodes().isEmpty() }
    }
}

/*
 * Robolectric start-up test: it checks the splash text, moves past the splash delay, checks Home,
 * then opens Register and expects the personal information step.
 */
package com.dratalor.kyc

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest : FlowTest() {

    @Test
    fun splashLeadsHomeAndRegisterOpensWithItsViewModel() {
        compose.onNodeWithText("KYC").assertIsDisplayed()
        // 1500 ms covers the splash's 1000 ms delay, so Home is shown by the next assertion.
        compose.mainClock.advanceTimeBy(1500)
        compose.onNodeWithText("Login").assertIsDisplayed()
        // Clicking Register must reach the first registration step, which is only shown once its
        // screen has been built with its view model.
        compose.onNodeWithText("Register").performClick()
        // hiltViewModel() threw had Hilt not handed the screen its RegisterViewModel
        compose.onNodeWithText("Personal Information").assertIsDisplayed()
    }
}

package com.dratalor.kyc

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.dratalor.kyc.stub.camera.CameraStandIn
import org.junit.Rule
import org.junit.rules.RuleChain

/**
 * MainActivity with the server and camera stand-ins, and the waits the camera flows need
 */
abstract class FlowTest {
    protected val app = KycAppRule()
    protected val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    protected fun open(button: String) {
        compose.mainClock.advanceTimeBy(1500)
        compose.onNodeWithText(button).performClick()
    }

    protected fun waitFor(matcher: SemanticsMatcher, timeoutMs: Long = 20_000) =
        compose.waitUntil(timeoutMs) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    protected fun waitFor(text: String, timeoutMs: Long = 20_000) = waitFor(hasText(text, substring = true), timeoutMs)

    /**
     * Shows the camera what it is waiting for, then taps the button once it is enabled and the
     * analyzers have had the new frame for a while (the step keeps the last one it was given)
     */
    protected fun capture(button: String, frame: android.graphics.Bitmap) {
        CameraStandIn.show(frame)
        val shown = System.currentTimeMillis()
        // CameraX hands frames over on the main looper, which the compose waits do not always run
        CameraStandIn.idleUntil(5_000) { System.currentTimeMillis() - shown > 1500 }
        waitFor(hasText(button) and isEnabled())
        compose.onNode(hasText(button) and isEnabled()).performClick()
    }

    /** Blinks at the front camera, eyes open and closed in turn, until [text] shows */
    protected fun blinkUntil(text: String, skin: Int = TestImages.SKIN) {
        val openEyes = TestImages.face(eyesOpen = true, skin = skin)
        val closedEyes = TestImages.face(eyesOpen = false, skin = skin)
        val start = System.currentTimeMillis()
        compose.waitUntil(40_000) {
            CameraStandIn.show(if ((System.currentTimeMillis() - start) / 700 % 2 == 0L) openEyes else closedEyes)
            CameraStandIn.idleUntil(100) { false }
            compose.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
        CameraStandIn.show(openEyes)
    }

    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

    protected fun fillPersonalInfo(email: String = "ana.lima@example.com") {
        type("Full Name", "Ana Lima")
        type("Email Address", email)
        type("Phone Number", "+84 912 345 678")
    }

    /**
     * Registers Ana Lima through the app, from Home to the Success screen, checking that the
     * confirmation shows what the ID and finger steps gathered
     */
    protected fun registerThroughTheApp() {
        open("Register")
        fillPersonalInfo()
        compose.onNodeWithText("Continue").performScrollTo().performClick()

        // Liveness: two local blinks and the server's confirmation
        blinkUntil("Continue to ID Capture")
        // Once it may continue, the step sends no more frames: this stranger's face is not enrolled
        CameraStandIn.show(TestImages.face(eyesOpen = true, skin = android.graphics.Color.rgb(170, 110, 80)))
        CameraStandIn.idleUntil(1500) { false }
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
    }
}

package com.dratalor.kyc

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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

    /** Shows the camera what it is waiting for, then taps the button once it is enabled */
    protected fun capture(button: String, frame: android.graphics.Bitmap) {
        CameraStandIn.show(frame)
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
            compose.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
        CameraStandIn.show(openEyes)
    }
}

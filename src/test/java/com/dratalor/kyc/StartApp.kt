package com.dratalor.kyc

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start command (see README): launches MainActivity in Robolectric with the server and
 * camera stand-ins, waits past the splash, writes target/screen.png and prints the screen's texts.
 * Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp : FlowTest() {

    @Test
    fun start() {
        compose.mainClock.advanceTimeBy(1500)
        compose.waitForIdle()
        val decor = compose.activity.window.decorView
        val screen = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(screen))
        File("target/screen.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to target/screen.png; its texts:")
        texts(compose.onRoot().fetchSemanticsNode()).forEach { println("  $it") }
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap { texts(it) }
}

/*
 * Runs the single StartApp test from a plain main function, which draws MainActivity's first
 * screen to a PNG and prints every text node on it.
 */
package com.jalvovel.logger

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README, `mvn -B test -Pstart -DskipTests`): starts MainActivity under Robolectric as the
 * host would, saves the first screen to target/start-screen.png and prints the texts on it.
 */
fun main() {
    // The test class runs through JUnitCore directly, outside the build's usual test runner.
    val result = JUnitCore.runClasses(StartApp::class.java)
    result.failures.forEach { println(it.trace) }
    // The exit code is 0 only when the test passed, so the command's status reflects the result.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/**
 * Native graphics mode is used so that drawing the view produces real pixels in the bitmap.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // This waits until Compose has settled, so the screenshot shows the finished first frame.
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        // The bitmap takes the decor view's size, so it covers the whole window.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Only nodes that carry Text semantics are printed. A single node may contribute several
        // strings.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }.forEach { println(it.text) }
        println("screenshot: target/start-screen.png")
    }
}

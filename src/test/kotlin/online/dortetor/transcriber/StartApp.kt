package online.dortetor.transcriber

import android.security.keystore2.AndroidKeyStore
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the program without a device: `mvn -B test -Pstart [-Dtap="Settings,Notes"]` runs only this
 * class. It launches MainActivity under Robolectric, prints the texts on screen, taps each label of
 * -Dtap in turn (a text or a content description), and writes target/screenshots/NN-<step>.png after
 * each step.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    // The host's part, as the device installs its Android Keystore before the app starts (a stand-in here).
    init { AndroidKeyStore.install() }

    @get:Rule(order = 0)
    val serviceHost = RecordingServiceHost()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val taps = System.getProperty("tap").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        show(0, "start")
        taps.forEachIndexed { i, label ->
            println("=== tap: $label")
            val nodes = rule.onAllNodes(hasText(label) or hasContentDescription(label), useUnmergedTree = true)
            if (nodes.fetchSemanticsNodes().isEmpty()) {
                println("  (no \"$label\" on screen)")
            } else {
                nodes[0].performClick()
            }
            show(i + 1, label)
        }
    }

    private fun show(step: Int, name: String) {
        rule.waitForIdle()
        // As a user would, wait (up to 10 s) while the screen shows work going on: an indeterminate progress bar.
        val working = hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)
        runCatching { rule.waitUntil(10_000) { rule.onAllNodes(working, useUnmergedTree = true).fetchSemanticsNodes().isEmpty() } }
        val texts = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { texts += "[$it]" }
            n.children.forEach(::walk)
        }
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        println("=== texts on screen ===")
        texts.forEach { println("  $it") }
        rule.runOnUiThread {
            val safe = name.replace(Regex("[^A-Za-z0-9]+"), "_")
            val f = rule.activity.saveScreenshot("target/screenshots/%02d-%s.png".format(step, safe))
            println("=== screenshot: ${f.path}")
        }
    }
}

/*
 * Checks that a finished transcription opens a screen showing its text, and that saving it puts
 * the text on the notes list. No transcription is run. Instead, a Success result is written by
 * reflection into EnhancedTranscriptionViewModel's private state flow. The text carries
 * System.nanoTime(), so it matches no note left behind by another test. The compose rule is built
 * with LooperHere as its effect context, so every thread that a coroutine from the rule resumes on
 * gets a Looper.
 */
package online.dortetor.transcriber

import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement
import kotlinx.coroutines.flow.MutableStateFlow
import online.dortetor.transcriber.transcription.EnhancedTranscriptionData
import online.dortetor.transcriber.transcription.TranscriptionResult
import online.dortetor.transcriber.viewmodel.EnhancedTranscriptionViewModel
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FinishedTranscriptionTest {
    // The app's effects resume on the main thread; the rule's resume a save on the IO thread that
    // ran it, where the Toast after the save needs a Looper: each such thread gets one.
    internal object LooperHere : AbstractCoroutineContextElement(Key), ThreadContextElement<Unit> {
        /**
         * The key under which LooperHere sits in a coroutine context.
         */
        object Key : CoroutineContext.Key<LooperHere>
        /**
         * Runs each time a coroutine carrying this element resumes on a thread. It prepares a
         * Looper only when the thread has none, because Looper.prepare throws on a thread that
         * already has one.
         */
        override fun updateThreadContext(context: CoroutineContext) { if (Looper.myLooper() == null) Looper.prepare() }
        /**
         * Nothing is undone: the prepared Looper stays with its thread.
         */
        override fun restoreThreadContext(context: CoroutineContext, oldState: Unit) {}
    }

    @get:Rule(order = 0)
    val serviceHost = RecordingServiceHost()

    /**
     * Passing an effect context to createAndroidComposeRule is experimental test API, hence the
     * opt-in.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>(LooperHere)

    /**
     * Polls the check for up to 60 s and fails the test if it never returns true.
     */
    private fun waitFor(check: () -> Boolean) = rule.waitUntil(60_000, check)

    @Test
    fun finishedTranscriptionOpensTranscriptionScreenAndSaveListsTheNewNote() {
        val text = "Transcribed words ${System.nanoTime()}"
        val vm = ViewModelProvider(rule.activity)[EnhancedTranscriptionViewModel::class.java]
        // The result is written only once the view model reports it is initialised, or once it
        // already holds a result.
        waitFor { vm.isInitialized.value || vm.transcriptionResult.value != null }
        // A finished transcription reaches the UI as this view model's result, which AudioRecordingApp collects.
        @Suppress("UNCHECKED_CAST")
        val result = EnhancedTranscriptionViewModel::class.java.getDeclaredField("_transcriptionResult")
            .apply { isAccessible = true }.get(vm) as MutableStateFlow<Any?>
        rule.runOnUiThread {
            // Only the unique text is looked for by later steps; the other arguments just fill
            // EnhancedTranscriptionData.
            result.value = TranscriptionResult.Success(
                EnhancedTranscriptionData(text, text, 0.9f, 10, 5, 15, 2000, "en", true, 0.9f, 0, 0, 0f, 3)
            )
        }
        // The text showing anywhere means the transcription screen has opened with the injected
        // result.
        waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Save").performClick()
        // The "Search notes" button shows that saving has led back to the notes list.
        waitFor { rule.onAllNodesWithContentDescription("Search notes").fetchSemanticsNodes().isNotEmpty() }
        // A substring match also finds a card that shows the text inside a longer label.
        waitFor { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Lets the work still pending after the save finish before the rules tear down.
        rule.waitForIdle()
    }
}

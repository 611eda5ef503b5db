/*
 * Renders the enhanced-transcription screen under Robolectric and checks it only through visible
 * text and content descriptions. The first test follows one path with a successful result: only
 * the enhanced text shows, Compare reveals the raw text beside it along with Hide, the copy button
 * fills the system clipboard, and Save passes the enhanced text to the last callback. The second
 * test starts in processing with no result, then flips a Compose state flag so the screen
 * recomposes from the stage label to the empty hint.
 */
package online.dortetor.transcriber.ui.transcription

import android.app.Application
import android.content.ClipboardManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import online.dortetor.transcriber.transcription.EnhancedTranscriptionData
import online.dortetor.transcriber.transcription.TranscriptionResult
import online.dortetor.transcriber.viewmodel.AutoSaveStatus
import online.dortetor.transcriber.viewmodel.ProcessingStage
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EnhancedTranscriptionScreenTest {
    @get:Rule val compose = createComposeRule()

    /**
     * Only the first two values matter to the assertions: the raw and enhanced texts differ in
     * case and punctuation, so each finder can tell which one is on screen.
     */
    private val data = EnhancedTranscriptionData(
        "hello from the meeting", "Hello from the meeting.", 0.9f, 800, 25, 825, 4000,
        "en", true, 0.8f, 0, 2, 0.7f, 4,
    )

    @Test
    fun resultShowsEnhancedTextComparesBothAndCopiesTheEnhancedOne() {
        val saved = mutableListOf<String>()
        compose.setContent {
            EnhancedTranscriptionScreen(
                TranscriptionResult.Success(data), false, ProcessingStage.Idle, AutoSaveStatus.Idle, {}, { saved += it },
            )
        }
        compose.onNodeWithText("Hello from the meeting.").assertExists()
        // Without this check, the later assertion on the raw text would not show that Compare was
        // what revealed it.
        compose.onNodeWithText("hello from the meeting").assertDoesNotExist()

        compose.onNodeWithText("Compare").performClick()
        compose.onNodeWithText("hello from the meeting").assertExists()
        compose.onNodeWithText("Hello from the meeting.").assertExists()
        compose.onNodeWithText("Hide").assertExists()

        compose.onNodeWithContentDescription("Copy enhanced text").performClick()
        val clipboard = ApplicationProvider.getApplicationContext<Application>().getSystemService(ClipboardManager::class.java)!!
        // The clipboard is read only once a clip has appeared, polling for up to five seconds, so
        // a copy that lands after the click returns still counts.
        compose.waitUntil(5_000) { clipboard.primaryClip != null }
        assertEquals("Hello from the meeting.", clipboard.primaryClip!!.getItemAt(0).text.toString())

        compose.onNodeWithText("Save").performClick()
        assertEquals(listOf("Hello from the meeting."), saved)
    }

    @Test
    fun processingShowsTheStageAndAnEmptyResultTheHint() {
        var processing by mutableStateOf(true)
        compose.setContent {
            EnhancedTranscriptionScreen(null, processing, ProcessingStage.TextEnhancement, AutoSaveStatus.Idle, {}, {})
        }
        compose.onNodeWithText("Enhancing text").assertExists()
        processing = false
        compose.onNodeWithText("No enhanced transcription yet").assertExists()
    }
}

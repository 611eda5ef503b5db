package online.dortetor.transcriber.ui.notes

import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import java.util.Locale
import kotlinx.coroutines.runBlocking
import online.dortetor.transcriber.MainActivity
import online.dortetor.transcriber.RecordingServiceHost
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.data.repository.NoteRepository
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NoteReadAloudTest.EveryEngine::class])
class NoteReadAloudTest {
    /**
     * Keeps each engine built: while the notes list slides out, its slot draws the note too and
     * builds an engine of its own, which it shuts down when the slide ends.
     */
    @Implements(TextToSpeech::class)
    class EveryEngine : ShadowTextToSpeech() {
        @Implementation
        override fun __constructor__(context: Context, listener: TextToSpeech.OnInitListener, engine: String?, packageName: String?, useFallback: Boolean) {
            super.__constructor__(context, listener, engine, packageName, useFallback)
            built += this
        }
    }

    @get:Rule(order = 0)
    val serviceHost = RecordingServiceHost()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun readAloudOnANoteHighlightsExactlyTheSpokenWord() {
        val text = "Buy milk tomorrow"
        runBlocking { NoteRepository.getInstance(rule.activity).saveNote(Note(transcribedText = text)) }
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH)
        rule.onAllNodesWithText(text, substring = true).onFirst().performClick()
        rule.waitForIdle()
        val tts = built.single { !it.isShutdown }
        rule.runOnIdle { tts.onInitListener.onInit(TextToSpeech.SUCCESS) }
        rule.onAllNodesWithContentDescription("Read text aloud").onFirst().performClick()
        // The engine reports "milk" as characters 4 to 8, the end exclusive.
        rule.runOnIdle { tts.utteranceProgressListener.onRangeStart("u", 4, 8, 0) }

        val highlighted = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText)).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.EditableText] }
            .flatMap { shown -> shown.spanStyles.filter { it.item.background != Color.Unspecified }.map { shown.text.substring(it.start, it.end) } }
        assertEquals(listOf("milk"), highlighted)
    }

    private companion object {
        val built = mutableListOf<EveryEngine>()
    }
}

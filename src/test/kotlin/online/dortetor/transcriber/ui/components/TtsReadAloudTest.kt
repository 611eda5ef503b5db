/*
 * Renders CompactTtsButton over Robolectric's TextToSpeech shadow and walks through reading a note
 * aloud. The engine reports ready by hand, and the button speaks the whole text. The expanded
 * panel raises the speed, which reaches both the engine and the saved settings. Range callbacks on
 * the utterance listener become word highlights.
 */
package online.dortetor.transcriber.ui.components

import android.app.Application
import android.os.Bundle
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.util.Locale
import kotlinx.coroutines.runBlocking
import online.dortetor.transcriber.ui.settings.SettingsPreferencesManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TtsReadAloudTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun readsTheNoteAloudAtTheChosenSpeedHighlightingEachWordAndStoresTheSpeed() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val text = "Buy milk tomorrow"
        val highlights = mutableListOf<Pair<Int, Int>>()
        // Marks English as available on the shadow engine before the button creates its instance.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH)
        compose.setContent { CompactTtsButton(text = text, onWordHighlight = { s, e -> highlights += s to e }) }
        // The engine is created during the first composition, so the shadow's latest instance is
        // the button's.
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // Runs the init callback once composition is idle, where the real engine's ready signal
        // would arrive.
        compose.runOnIdle { shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS) }

        // The small button opens the panel and starts speaking the whole text.
        compose.onAllNodesWithContentDescription("Read text aloud").onFirst().performClick()
        compose.runOnIdle { assertEquals(text, shadowOf(tts).lastSpokenText) }

        compose.onNodeWithContentDescription("Expand").performClick()
        repeat(2) { compose.onNodeWithContentDescription("Increase speed").performClick() }
        // TextToSpeech.setSpeechRate stores the speed times 100 in its mParams bundle, so two
        // presses that land on 1.5 read back as 150.
        compose.runOnIdle { assertEquals(150, ReflectionHelpers.getField<Bundle>(tts, "mParams").getInt("rate")) }
        val settings = SettingsPreferencesManager(context)
        // The chosen speed is also saved to settings, and the wait polls until that write is
        // visible.
        compose.waitUntil(5_000) { runBlocking { settings.getTtsSpeed() } == 1.5f }

        // The shadow engine finishes an utterance at once (clearing the highlight); the word
        // boundaries of a real one come through the same listener.
        val progress = shadowOf(tts).utteranceProgressListener
        compose.runOnIdle {
            highlights.clear()
            // Each range start highlights its start and end offsets: 0 to 3 is "Buy", and 4 to 8
            // is "milk".
            progress.onRangeStart("u", 0, 3, 0)
            progress.onRangeStart("u", 4, 8, 0)
            progress.onDone("u")
        }
        // onDone reports -1 to -1, which clears the highlight.
        assertEquals(listOf(0 to 3, 4 to 8, -1 to -1), highlights)
    }
}

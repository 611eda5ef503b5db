/*
 * Drives TtsManager against Robolectric's TextToSpeech shadow, firing the engine's init callback
 * and an audio-focus change by hand. Speech asked for before init is dropped. A transient focus
 * loss stops speech and reports an interruption, while the engine stays alive.
 */
package online.dortetor.transcriber.tts

import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TtsManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val manager = TtsManager(context)

    /**
     * The shadow tracks the most recently created TextToSpeech, which is the one that initialize
     * builds.
     */
    private fun engine(): TextToSpeech = ShadowTextToSpeech.getLastTextToSpeechInstance()

    @Test
    fun nothingIsSpokenBeforeTheEngineReportsReady() {
        manager.initialize {}
        manager.speak("too early")
        // onInit was never called, so the engine has not reported ready and speak sends nothing to
        // it.
        assertNull(shadowOf(engine()).lastSpokenText)
    }

    @Test
    fun losingAudioFocusStopsSpeechAndReportsTheInterruption() {
        var interrupted = false
        manager.setOnInterruptionListener { interrupted = true }
        manager.initialize {}
        // Reports a successful start-up through the engine's init listener, as the real engine
        // would.
        shadowOf(engine()).onInitListener.onInit(TextToSpeech.SUCCESS)
        manager.speak("a long note")
        assertEquals("a long note", shadowOf(engine()).lastSpokenText)

        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The focus request made for speaking carries the listener, and a transient loss is
        // delivered to it directly.
        shadowOf(audio).lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)

        assertTrue(shadowOf(engine()).isStopped)
        assertTrue(interrupted)
        // A transient loss only stops speech; the engine is not shut down.
        assertFalse(shadowOf(engine()).isShutdown)
    }
}

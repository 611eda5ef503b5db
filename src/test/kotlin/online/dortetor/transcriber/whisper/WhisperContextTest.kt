/*
 * Runs the Whisper wrapper on a speech clip bundled as a test resource. One test checks that
 * reinitialising with a model file that is absent returns false while the earlier model still
 * transcribes; the other checks that the full text equals the segment texts joined by single
 * spaces.
 */
package online.dortetor.transcriber.whisper

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import online.dortetor.transcriber.audio.WavFileReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WhisperContextTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    private fun speech(): FloatArray {
        val file = File(context.cacheDir, "speech.wav")
        // The reader takes a file, so the resource is copied into the cache directory first.
        javaClass.getResourceAsStream("/online/dortetor/transcriber/speech.wav")!!.use { file.writeBytes(it.readBytes()) }
        return WavFileReader.readWavFile(file)!!
    }

    @Test
    fun switchingToAMissingModelFailsAndKeepsThePreviousModelWorking() {
        assertTrue(WhisperContext.getInstance().initWhisper(context))
        assertFalse(WhisperContext.getInstance().reinitialize(context, "ggml-base.bin"))
        val text = WhisperContext.getInstance().transcribeAudio(speech(), "en")?.text
        assertTrue(text, text!!.contains("tomorrow"))
    }

    @Test
    fun segmentsAreJoinedWithASpace() {
        assertTrue(WhisperContext.getInstance().initWhisper(context))
        val once = speech()
        // Two copies of the clip separated by 32000 silent samples give the model a gap at which
        // to split, so at least two segments are expected.
        val result = WhisperContext.getInstance().transcribeAudio(once + FloatArray(32000) + once)!!
        assertTrue(result.segments.size >= 2)
        assertEquals(result.segments.joinToString(" ") { it.text }, result.text)
    }
}

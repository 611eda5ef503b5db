/*
 * Copies a recorded WAV from test resources into the cache and transcribes it with
 * TranscriptionService. It expects a success whose text contains a word spoken in the recording.
 */
package online.dortetor.transcriber.transcription

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TranscriptionServiceTest {
    @Test
    fun spokenWavFileIsTranscribed() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val wav = File(context.cacheDir, "speech.wav")
        // transcribeAudio takes a File, so the classpath resource is written to disk first.
        javaClass.getResourceAsStream("/online/dortetor/transcriber/speech.wav")!!.use { wav.writeBytes(it.readBytes()) }
        val result = TranscriptionService(context).transcribeAudio(wav)
        // The result's toString is the failure message, so an error result is shown when the check
        // fails.
        assertTrue(result.toString(), result is TranscriptionResult.Success && result.data.text.contains("tomorrow"))
    }
}

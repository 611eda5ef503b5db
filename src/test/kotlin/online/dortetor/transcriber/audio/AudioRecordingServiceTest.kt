/*
 * Drives AudioRecordingService's transcription queue directly through onStartCommand under
 * Robolectric, first with a WAV path that does not exist and then with a real spoken recording.
 * The test captures top-notification banners through onShowTopNotification. Each request counts as
 * done once a new banner has appeared, the transcribing flag is false and the service has left the
 * foreground. The missing file must end in a failure message and add no note. The real file must
 * produce a note containing the spoken word, with a copy under audio_recordings, and the input WAV
 * must be gone.
 */
package online.dortetor.transcriber.audio

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import online.dortetor.transcriber.data.repository.NoteRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AudioRecordingServiceTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val service = Robolectric.buildService(AudioRecordingService::class.java).create().get()
    private val banners = CopyOnWriteArrayList<String>()

    private fun transcribe(file: File) {
        // Each finished request is expected to add exactly one banner, so the target is the
        // current count plus one; the same number is passed as the start id.
        val expected = banners.size + 1
        service.onStartCommand(
            Intent(AudioRecordingService.ACTION_START_TRANSCRIPTION).putExtra("audio_file_path", file.path), 0, expected
        )
        // A request that never finishes stops the loop after 60 seconds instead of hanging, and
        // the assertions that follow then fail.
        val deadline = System.currentTimeMillis() + 60_000
        // The queue ends by leaving the foreground: wait for it, so that nothing of the service runs after the test.
        while ((banners.size < expected || service.isTranscribing.value || !shadowOf(service).isForegroundStopped) &&
            System.currentTimeMillis() < deadline
        ) {
            // Runs the tasks queued on the Robolectric main looper, which does not advance on its
            // own, so work posted to the main thread gets a chance to run.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
    }

    @Test
    fun queuedWavIsSavedAsANoteAndAMissingFileEndsInTheErrorPath() {
        // Set before any request, so no banner is missed.
        service.onShowTopNotification = { message, _, _ -> banners += message }
        val notes = runBlocking { NoteRepository.getInstance(context) }
        // Ids of the notes that already exist, so later checks can tell which note this run
        // created.
        val before = runBlocking { notes.getRecentNotes(100) }.map { it.id }

        // A path that exists in name only, used to exercise the error path.
        transcribe(File(context.cacheDir, "audio_missing.wav"))
        assertTrue(service.transcriptionProgress.value, service.transcriptionProgress.value.startsWith("Transcription failed"))
        // The failed request must leave the stored notes unchanged.
        assertEquals(before, runBlocking { notes.getRecentNotes(100) }.map { it.id })

        val wav = File(context.cacheDir, "audio_20260101_000000.wav")
        // Copies the bundled speech resource into the cache, because the service is given a file
        // path.
        javaClass.getResourceAsStream("/online/dortetor/transcriber/speech.wav")!!.use { wav.writeBytes(it.readBytes()) }
        transcribe(wav)
        val note = runBlocking { notes.getRecentNotes(100) }.single { it.id !in before }
        assertTrue(note.transcribedText, note.transcribedText.contains("tomorrow"))
        assertTrue(File(context.filesDir, "audio_recordings/${note.audioFileName}").exists())
        // After a successful save, the queued input file has been removed.
        assertFalse(wav.exists())
    }
}

/*
 * Launches MainActivity with ACTION_SEND intents to check that shared content becomes notes.
 * Shared plain text must be saved once, even after the activity is recreated. A WAV served by
 * another app's content provider must be imported and transcribed. New notes are found by
 * comparing note ids with the set taken before the share, because the repository is not emptied
 * here. Activities built by share are collected and torn down after each test, and
 * RecordingServiceHost lets the activity bind to AudioRecordingService while the test delivers its
 * start intent by hand.
 */
package online.dortetor.transcriber

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import online.dortetor.transcriber.audio.AudioRecordingService
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.data.repository.NoteRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ShareIntoAppTest {
    @get:Rule
    val serviceHost = RecordingServiceHost()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val notes = runBlocking { NoteRepository.getInstance(app) }

    /** The sending app's provider: a file under its name, as a share hands it over. */
    class Files : ContentProvider() {
        private fun file(uri: Uri) = File(context!!.cacheDir, uri.lastPathSegment!!)
        override fun onCreate() = true
        /**
         * Any query gets one row with the file's display name and byte size, the OpenableColumns a
         * receiving app reads to name and size an import.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(file(uri).name, file(uri).length())) }
        override fun openFile(uri: Uri, mode: String) = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun getType(uri: Uri) = "audio/wav"
        /**
         * Writes are not supported: insert returns null, and delete and update report zero rows.
         */
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /**
     * Reads up to 200 of the most recent notes and keeps those whose id is not in before.
     */
    private fun newNotes(before: Set<String>) = runBlocking { notes.getRecentNotes(200) }.filter { it.id !in before }

    /**
     * Polls every 50 ms, idling the main looper between polls, until the condition holds or the
     * deadline passes, then returns one final check of the condition.
     */
    private fun waitFor(seconds: Int = 60, condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        return condition()
    }

    /**
     * Every activity built by share is kept here so closeActivities can pause, stop and destroy
     * it.
     */
    private val started = mutableListOf<ActivityController<MainActivity>>()

    private fun share(type: String, fill: Intent.() -> Unit) =
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_SEND).setType(type).apply(fill)).setup()
            .also { started += it }

    // A composition left running keeps later Compose tests from getting idle.
    @After
    fun closeActivities() = started.forEach { it.pause().stop().destroy() }

    @Test
    fun sharedTextBecomesOneNoteEvenWhenRecreated() {
        val before = newNotes(emptySet()).map { it.id }.toSet()
        val text = "Buy oat milk and call the plumber"
        val controller = share("text/plain") { putExtra(Intent.EXTRA_TEXT, text) }
        var created = emptyList<Note>()
        // created keeps the notes found by the same call that ends the wait, so the assert checks
        // exactly what was seen.
        assertTrue(waitFor { newNotes(before).also { created = it }.isNotEmpty() })
        assertEquals(text, created.single().transcribedText)
        // A rotation hands the same intent back: it must not make a second note.
        controller.recreate()
        // A condition of false always times out, so this only runs the looper for two seconds
        // before the notes are counted again.
        waitFor(2) { false }
        assertEquals(1, newNotes(before).size)
    }

    @Test
    fun sharedSpokenWavIsImportedAndTranscribedIntoANote() {
        // Registers Files under the authority sender.files, so the shared URI below resolves to
        // it.
        Robolectric.setupContentProvider(Files::class.java, "sender.files")
        javaClass.getResourceAsStream("/online/dortetor/transcriber/speech.wav")!!.use { input ->
            File(app.cacheDir, "memo.wav").outputStream().use { input.copyTo(it) }
        }
        val before = newNotes(emptySet()).map { it.id }.toSet()
        share("audio/wav") { putExtra(Intent.EXTRA_STREAM, Uri.parse("content://sender.files/memo.wav")) }
        // The app starts AudioRecordingService for the converted file; the host hands the start on.
        var start: Intent? = null
        assertTrue(waitFor {
            // start ?: keeps the first matching intent once found, because each nextStartedService
            // call removes an intent from the queue.
            start = start ?: shadowOf(app).nextStartedService?.takeIf { it.action == AudioRecordingService.ACTION_START_TRANSCRIPTION }
            start != null
        })
        // RecordingServiceHost created the service but does not start it, so the start intent is
        // delivered here.
        AudioRecordingService.getInstance()!!.onStartCommand(start, 0, 1)
        var created = emptyList<Note>()
        assertTrue(waitFor { newNotes(before).also { created = it }.isNotEmpty() && !AudioRecordingService.getInstance()!!.isTranscribing.value })
        // Passing created.toString() as the message shows the notes actually made if the
        // transcription lacks the spoken word.
        assertTrue(created.toString(), created.single().transcribedText.contains("tomorrow"))
    }
}

/*
 * Runs the full MainActivity under Robolectric to check what follows a saved note. Samples from a
 * speech WAV resource are queued for a ShadowAudioRecord source, so the app's recorder hears the
 * file. record taps through the notes list to start and stop a recording and returns the
 * transcription start intent. transcribe delivers that intent to the running AudioRecordingService
 * and waits for the new note. Rule order matters: the setup rule prepares the database,
 * permissions, microphone and rating state; RecordingServiceHost then provides the service binder;
 * only then does the compose rule launch the activity.
 */
package online.dortetor.transcriber

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import online.dortetor.transcriber.audio.AudioRecordingService
import online.dortetor.transcriber.audio.WavFileReader
import online.dortetor.transcriber.data.database.SimpleVoxaNotesDatabase
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.permissions.PermissionManager
import online.dortetor.transcriber.ui.global.GlobalLoadingState
import online.dortetor.transcriber.ui.notes.all
import online.dortetor.transcriber.ui.notes.freshRepository
import online.dortetor.transcriber.ui.notes.save
import online.dortetor.transcriber.ui.rating.RatingPromptManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** What follows a note the app saves: the rating prompt, the end of a blocking transcription, the note's history. */
@RunWith(RobolectricTestRunner::class)
class SavedNoteTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Holds the samples the shadowed AudioRecord returns; record fills it and readInShortArray
     * drains it.
     */
    private val mic = ConcurrentLinkedQueue<Short>()
    /**
     * The repository is lazy, so freshRepository runs when the setup rule first touches it in
     * before(), ahead of the service and the activity.
     */
    private val repository by lazy { freshRepository() }
    private val ratings = RatingPromptManager.getInstance(app)

    // Before the service and the activity start: a fresh database, every permission granted, the microphone fed from the queue.
    @get:Rule(order = 0)
    val setup = object : ExternalResource() {
        override fun before() {
            repository
            // The !! throws if PERMISSION_POST_NOTIFICATIONS is null, so setup requires that
            // constant to be defined.
            shadowOf(app).grantPermissions(
                Manifest.permission.RECORD_AUDIO, *PermissionManager.BLUETOOTH_PERMISSIONS, PermissionManager.PERMISSION_POST_NOTIFICATIONS!!
            )
            val source = object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                    // Each read fills the whole requested size with queued samples in order, and
                    // with zeros once the queue is empty, so recording goes on as silence after
                    // the speech.
                    for (i in 0 until size) data[offset + i] = mic.poll() ?: 0
                    return size
                }
            }
            ShadowAudioRecord.setSourceProvider { source }
            // Resetting the rating counters makes the first test's count of transcriptions start
            // from zero.
            runBlocking { ratings.resetRatingState() }
        }

        override fun after() = ShadowAudioRecord.clearSource()
    }

    @get:Rule(order = 1)
    val serviceHost = RecordingServiceHost()

    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<MainActivity>(FinishedTranscriptionTest.LooperHere)

    /**
     * Each poll idles the main looper, so posted work runs before the check; 90 seconds leaves
     * room for a full transcription.
     */
    private fun waitFor(check: () -> Boolean) = rule.waitUntil(90_000) { shadowOf(Looper.getMainLooper()).idle(); check() }

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** A spoken note recorded from the notes list's FAB and stopped; returns the service's transcription start, not yet handed on. */
    private fun record(beforeStop: () -> Unit = {}): Intent {
        val speech = File(app.cacheDir, "speech.wav")
        javaClass.getResourceAsStream("/online/dortetor/transcriber/speech.wav")!!.use { speech.writeBytes(it.readBytes()) }
        // Each sample is scaled by 32767 and truncated to a Short, so 0.5 becomes 16383.
        WavFileReader.readWavFile(speech)!!.forEach { mic.add((it * 32767).toInt().toShort()) }
        rule.onNodeWithContentDescription("Recording options").performClick()
        rule.onNodeWithText("Record new note").performClick()
        // Stop is tapped only once every queued sample has been read and the Stop button is
        // showing, so the whole utterance is recorded.
        waitFor { mic.isEmpty() && rule.onAllNodesWithContentDescription("Stop recording").fetchSemanticsNodes().isNotEmpty() }
        beforeStop()
        rule.onNodeWithContentDescription("Stop recording").performClick()
        var start: Intent? = null
        waitFor {
            // nextStartedService removes each intent it returns, so intents with any other action
            // are dropped while waiting for the transcription start.
            start = shadowOf(app).nextStartedService?.takeIf { it.action == AudioRecordingService.ACTION_START_TRANSCRIPTION }
            start != null
        }
        return start!!
    }

    private fun transcribe(start: Intent) {
        // The note count is taken before delivery, so the wait needs exactly one more note and the
        // service must no longer report that it is transcribing.
        val before = repository.all().size
        AudioRecordingService.getInstance()!!.onStartCommand(start, 0, 1)
        waitFor { repository.all().size == before + 1 && !AudioRecordingService.getInstance()!!.isTranscribing.value }
    }

    @Test
    fun theThirdSavedRecordingShowsTheRatingPromptAndNeverAskAgainKeepsItAway() {
        // With two transcriptions already counted, the note saved from this recording is the
        // third, which makes the prompt due.
        runBlocking { repeat(2) { ratings.recordSuccessfulTranscription() } } // two notes recorded before
        transcribe(record())
        waitFor { shown("Never ask again") }
        rule.onNodeWithText("Never ask again").performClick()
        transcribe(record())
        // A fourth saved recording brings the count to 4, which shows the second save finished
        // before the prompt is checked.
        waitFor { runBlocking { ratings.getCurrentState().successfulTranscriptions } == 4 }
        // The Compose clock is moved 3 seconds forward, so the check looks past any pending delay.
        rule.mainClock.advanceTimeBy(3_000)
        assertFalse(shown("Never ask again"))
    }

    @Test
    fun withoutNotificationPermissionTheOverlayStaysUntilTheNoteIsSaved() {
        // The user turns notifications off while recording.
        val start = record { shadowOf(app).denyPermissions(PermissionManager.PERMISSION_POST_NOTIFICATIONS!!) }
        // With notifications denied, the processing overlay must appear, and no note may exist
        // until the start intent is delivered by hand.
        waitFor { shown("Processing transcription") }
        assertTrue(repository.all().isEmpty())
        AudioRecordingService.getInstance()!!.onStartCommand(start, 0, 1)
        waitFor { !GlobalLoadingState.isLoading() }
        // The saved note's text must contain a word spoken in the speech file, and the overlay
        // must then go away.
        assertTrue(repository.all().single().transcribedText.contains("tomorrow"))
        rule.waitUntil(5_000) { !shown("Processing transcription") }
    }

    @Test
    fun editingANotesTextWritesAHistoryRowWithThePreviousText() {
        // nanoTime makes the text unique, so the substring search below can only match this note.
        val note = Note(transcribedText = "Buy milk ${System.nanoTime()}")
        repository.save(note)
        rule.onAllNodesWithText(note.transcribedText, substring = true).onFirst().performClick()
        rule.onNodeWithContentDescription("Edit note").performClick()
        rule.onNodeWithTag("note_content_field").performTextReplacement("Buy oat milk")
        // Save changes is scrolled into view before it is clicked.
        rule.onNodeWithText("Save changes").performScrollTo().performClick()
        val dao = SimpleVoxaNotesDatabase.getDatabase(app).noteHistoryDao()
        // The history row is written asynchronously, so the DAO is polled on Dispatchers.IO until
        // a row exists for the note.
        waitFor { runBlocking { withContext(Dispatchers.IO) { dao.getRecentHistory(note.id) } }.isNotEmpty() }
        val row = runBlocking { withContext(Dispatchers.IO) { dao.getRecentHistory(note.id) } }.single()
        // The single row must pair the text from before the edit with the replacement text.
        assertEquals(listOf(note.transcribedText, "Buy oat milk"), listOf(row.previousContent, row.newContent))
        // The editor must close after saving, which removes the Save changes button.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Save changes")).fetchSemanticsNodes().isEmpty() }
    }
}

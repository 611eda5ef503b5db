/*
 * Drives saveTranscriptionAndNavigate twice with a real NoteRepository and
 * AudioRecordingViewModel. In NEW_NOTE mode the transcription must become one new note, and the
 * screen must move to NotesList. In APPEND_TO_EXISTING mode the new enhanced text must be appended
 * to that note as a separately coloured segment, and the screen must move to NoteDetail. The
 * Compose states the screen would own are passed as plain mutableStateOf values, so the test reads
 * the navigation outcome straight from them.
 */
package online.dortetor.transcriber

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import online.dortetor.transcriber.data.database.SimpleVoxaNotesDatabase
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.data.entity.NoteColor
import online.dortetor.transcriber.data.entity.getTextSegments
import online.dortetor.transcriber.data.repository.NoteRepository
import online.dortetor.transcriber.transcription.EnhancedTranscriptionData
import online.dortetor.transcriber.ui.session.SessionMode
import online.dortetor.transcriber.viewmodel.AudioRecordingViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Transcription screen's save, as AudioRecordingScreenContent hands it to saveTranscriptionAndNavigate. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SaveTranscriptionAndNavigateTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Only the first two values matter to the asserts, as the raw and enhanced text; save swaps in
     * a new enhanced text on each call.
     */
    private val data = EnhancedTranscriptionData(
        "hello from the meeting", "Hello from the meeting.", 0.9f, 800, 25, 825, 4000,
        "en", true, 0.8f, 0, 2, 0.7f, 4,
    )

    @Test
    fun theEnhancedTextIsSavedAsANewNoteThenAppendedToTheChosenNote() = runBlocking {
        // The repository singleton may still hold an earlier test's database.
        SimpleVoxaNotesDatabase.closeDatabase()
        // Reflection sets the static INSTANCE field to null, so the getInstance call below builds
        // a new repository.
        NoteRepository::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        val repository = NoteRepository.getInstance(context)
        val store = ViewModelStore() // cleared at the end, as an activity would
        // AndroidViewModelFactory can construct AudioRecordingViewModel from the Application, and
        // the instance is kept in store until store.clear() at the end.
        val viewModel = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory.getInstance(context))[AudioRecordingViewModel::class.java]
        val mode = mutableStateOf(SessionMode.NEW_NOTE)
        val screen = mutableStateOf<Screen>(Screen.Transcription)
        val opened = mutableStateOf<Note?>(null)
        // save passes the test's own mode, screen and opened states, fresh throw-away states for
        // the other parameters, and the runBlocking scope as the coroutine scope.
        suspend fun CoroutineScope.save(enhanced: String) = saveTranscriptionAndNavigate(
            viewModel, data.copy(enhancedText = enhanced), context, this, mode, mutableStateOf(null),
            mutableStateOf(false), screen, mutableStateOf<Screen>(Screen.Recording), opened, mutableStateOf(repository),
        )

        save("Hello from the meeting.")
        // single() fails unless exactly one note exists, so the first save must create exactly one
        // note in the empty database.
        val note = repository.getAllNotes().first().single()
        assertEquals(listOf("hello from the meeting", "Hello from the meeting."), listOf(note.transcribedText, note.enhancedText))
        assertEquals(Screen.NotesList, screen.value)

        // Appending to the note open in NoteDetail.
        opened.value = note
        mode.value = SessionMode.APPEND_TO_EXISTING
        // Both the screen's mode state and the view model's session mode, with the target note id,
        // are set before the second save.
        viewModel.setSessionMode(SessionMode.APPEND_TO_EXISTING, note.id)
        save("Second point.")
        val appended = repository.getNoteById(note.id)!!
        // The old and new enhanced texts are joined with a space: "Hello from the meeting." plus
        // "Second point." gives "Hello from the meeting. Second point.".
        assertEquals("Hello from the meeting. Second point.", appended.enhancedText)
        val segments = appended.getTextSegments()
        // The second segment keeps the joining space at its start, and only the appended segment
        // may carry a non-default colour.
        assertEquals(listOf("Hello from the meeting.", " Second point."), segments.map { it.text })
        assertTrue(segments[0].color == NoteColor.DEFAULT && segments[1].color != NoteColor.DEFAULT)
        assertEquals(Screen.NoteDetail, screen.value)
        // appendCompleted must end up holding the id of the note that received the text.
        assertEquals(note.id, viewModel.appendCompleted.value)
        store.clear()
    }
}

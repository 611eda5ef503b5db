/*
 * Inserts a note into the app database, records edits to it through NoteHistoryService and reads
 * them back. It checks that only a real change creates an entry, and that the entry keeps both
 * texts, its change type and a word count.
 */
package online.dortetor.transcriber.history

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import online.dortetor.transcriber.data.database.SimpleVoxaNotesDatabase
import online.dortetor.transcriber.data.entity.ChangeType
import online.dortetor.transcriber.data.entity.Note
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NoteHistoryServiceTest {
    private val db = SimpleVoxaNotesDatabase.getDatabase(ApplicationProvider.getApplicationContext())

    @Test
    fun editingANoteRecordsAHistoryEntryThatReadsBack() = runBlocking {
        val note = Note(transcribedText = "first draft")
        // The insert runs on the IO dispatcher, and the note row exists before any history is
        // tracked against its id.
        withContext(Dispatchers.IO) { db.noteDao().insertNote(note) }
        val service = NoteHistoryService(db.noteHistoryDao())

        service.trackNoteEdit(note.id, "first draft", "second draft here", "typo")
        service.trackNoteEdit(note.id, "same", "same") // no change, no entry

        val history = service.getRecentHistory(note.id)
        assertEquals(1, history.size)
        with(history.single()) {
            assertEquals("first draft", previousContent)
            assertEquals("second draft here", newContent)
            assertEquals(ChangeType.EDITED, ChangeType.fromString(changeType))
            // Three is the word count of the new text, "second draft here"; the previous text,
            // "first draft", has only two.
            assertEquals(3, wordCount)
        }
    }
}

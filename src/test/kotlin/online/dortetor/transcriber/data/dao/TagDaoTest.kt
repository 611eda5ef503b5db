/*
 * Checks the note–tag link on the Room database. Two notes linked to one tag read back with that
 * tag's name. Deleting one note leaves the tag pointing only at the other, with a single
 * cross-reference left.
 */
package online.dortetor.transcriber.data.dao

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import online.dortetor.transcriber.data.database.SimpleVoxaNotesDatabase
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.data.entity.NoteTagCrossRef
import online.dortetor.transcriber.data.entity.Tag
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TagDaoTest {
    /**
     * Obtained from the database singleton; this test does not close it.
     */
    private val db = SimpleVoxaNotesDatabase.getDatabase(ApplicationProvider.getApplicationContext())

    @Test
    fun notesListWithTheirTagsAndDeletingANoteDropsItsLinks() = runBlocking {
        val work = Tag(name = "errands")
        val a = Note(transcribedText = "a")
        val b = Note(transcribedText = "b")
        val tags = withContext(Dispatchers.IO) {
            db.tagDao().insertTag(work)
            listOf(a, b).forEach { db.noteDao().insertNote(it) }
            // Both notes and the tag are inserted before the links, which refer to their ids.
            listOf(a, b).forEach { db.tagDao().insertNoteTagCrossRef(NoteTagCrossRef(it.id, work.id)) }
            // Results are narrowed to the two notes created here, because other notes may already
            // be in the database.
            db.tagDao().getAllNotesWithTags().first().filter { it.note.id in listOf(a.id, b.id) }
                .associate { it.note.id to it.tags.map(Tag::name) }
        }
        assertEquals(mapOf(a.id to listOf("errands"), b.id to listOf("errands")), tags)

        val left = withContext(Dispatchers.IO) {
            db.noteDao().deleteNoteById(a.id)
            // Pairs the tag's remaining note ids with the number of cross-reference rows still
            // naming the tag.
            db.tagDao().getTagWithNotes(work.id)!!.notes.map { it.id } to db.tagDao().getAllNoteTagCrossRefs().count { it.tagId == work.id }
        }
        // Deleting a note also removes its link row, leaving one note and one link for the tag.
        assertEquals(listOf(b.id) to 1, left)
    }
}

/*
 * Walks one note through NoteRepository's create, read, append, update and delete calls. Appending
 * keeps the old text as a default-coloured segment and adds the new text as a green one.
 */
package online.dortetor.transcriber.data.repository

import android.app.Application
import kotlinx.coroutines.runBlocking
import online.dortetor.transcriber.data.entity.NoteColor
import online.dortetor.transcriber.data.entity.getTextSegments
import online.dortetor.transcriber.ui.notes.freshRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NoteRepositoryTest {
    /**
     * Built by freshRepository, a helper from the notes UI test package.
     */
    private val repository = freshRepository()

    @Test
    fun noteIsCreatedReadUpdatedAndDeletedAndItsColoredSegmentsSurvive() = runBlocking {
        // The Result holds the new note's id; getOrThrow fails the test if saving failed.
        val id = repository.saveTranscriptionAsNote("Hello there.", duration = 3000L).getOrThrow()
        assertEquals("Hello there.", repository.getNoteById(id)!!.transcribedText)

        // The appended string carries its own leading space, and the joined text shows the
        // repository adds none: "Hello there. And more.".
        assertTrue(repository.appendToNote(id, " And more.").isSuccess)
        val appended = repository.getNoteById(id)!!
        assertEquals("Hello there. And more.", appended.transcribedText)
        assertEquals(listOf(NoteColor.DEFAULT, NoteColor.GREEN), appended.getTextSegments().map { it.color })
        assertEquals(listOf("Hello there.", " And more."), appended.getTextSegments().map { it.text })

        // Updates take the whole note copy, here with only its colour changed.
        assertTrue(repository.updateNote(appended.copy(color = NoteColor.RED.hexValue)).isSuccess)
        assertEquals(NoteColor.RED.hexValue, repository.getNoteById(id)!!.color)

        // Deletion takes the note object; afterwards, looking up its id returns null.
        assertTrue(repository.deleteNote(appended).isSuccess)
        assertNull(repository.getNoteById(id))
    }
}

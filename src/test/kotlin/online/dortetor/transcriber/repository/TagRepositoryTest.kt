/*
 * Saves a note, then takes a tag on it through its whole life with TagRepository: create, assign,
 * list with usage count, rename and unassign. Both the note's own tag list and the global tag list
 * are read back at each step.
 */
package online.dortetor.transcriber.repository

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import online.dortetor.transcriber.data.database.SimpleVoxaNotesDatabase
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.ui.notes.freshRepository
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TagRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val notes = freshRepository()
    private val tags = TagRepository(context, SimpleVoxaNotesDatabase.getDatabase(context).tagDao())

    // runBlocking on the test thread stands for viewModelScope: the main thread, where Room refuses queries.
    @Test
    fun tagIsCreatedAssignedListedRenamedAndRemovedFromANote() = runBlocking {
        val note = Note(transcribedText = "Quarterly report draft")
        notes.saveNote(note).getOrThrow()

        // The padded, capitalised name comes back as "work", so creation trims it and lower-cases
        // it.
        val tag = tags.createOrGetTag(" Work ")
        tags.assignTagToNote(note.id, tag.id)
        assertEquals(listOf("work"), tags.getAllNotesWithTags().first().single { it.note.id == note.id }.tags.map { it.name })
        // usageCount counts the notes the tag is assigned to: one after this assignment, and zero
        // after the removal below.
        assertEquals(1, tags.getAllTags().first().single { it.id == tag.id }.usageCount)

        tags.updateTag(tag.copy(name = "office"))
        // The note's tag list shows the new name, because the renamed copy keeps the tag's id.
        assertEquals(listOf("office"), tags.getNoteWithTags(note.id)!!.tags.map { it.name })

        tags.removeTagFromNote(note.id, tag.id)
        assertEquals(emptyList<String>(), tags.getNoteWithTags(note.id)!!.tags.map { it.name })
        assertEquals(0, tags.getAllTags().first().single { it.id == tag.id }.usageCount)
    }
}

package online.dortetor.transcriber.ui.notes

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import online.dortetor.transcriber.data.database.SimpleVoxaNotesDatabase
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.data.repository.NoteRepository

/** A repository on a fresh database of this test's app (the singleton kept from an earlier test is dropped). */
internal fun freshRepository(): NoteRepository {
    SimpleVoxaNotesDatabase.closeDatabase()
    NoteRepository::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    return NoteRepository.getInstanceNow(ApplicationProvider.getApplicationContext())
}

internal fun NoteRepository.save(vararg notes: Note) = runBlocking { notes.forEach { saveNote(it).getOrThrow() } }

internal fun NoteRepository.all(): List<Note> = runBlocking { getRecentNotes(100) }

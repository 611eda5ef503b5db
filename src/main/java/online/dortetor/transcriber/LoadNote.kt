/*
 * Fetches one note by its id from the repository and passes the nullable result straight through.
 */
package online.dortetor.transcriber

import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.data.repository.NoteRepository

internal suspend fun loadNote(repository: NoteRepository, noteId: String): Note? =
    repository.getNoteById(noteId)

/*
 * Wraps a delete callback with its note, so invoking passes that note.
 */
package online.dortetor.transcriber.ui.notes

import online.dortetor.transcriber.data.entity.Note

/**
 * Note delete action
 */
class NoteDeleteAction(
    private val onNoteDelete: (Note) -> Unit,
    private val note: Note
) {
    operator fun invoke() {
        onNoteDelete(note)
    }
}

package online.dortetor.transcriber.ui.notes

import online.dortetor.transcriber.data.entity.Note

/**
 * Note click action
 */
class NoteClickAction(
    private val onNoteClick: (Note) -> Unit,
    private val note: Note
) {
    /**
     * Passes the note captured at construction to onNoteClick.
     */
    operator fun invoke() {
        onNoteClick(note)
    }
}

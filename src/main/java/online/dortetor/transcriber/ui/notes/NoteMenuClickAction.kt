package online.dortetor.transcriber.ui.notes

import online.dortetor.transcriber.data.entity.Note

/**
 * Builds a second callback that passes the clicked note to the user callback.
 *
 * @param onNoteClick User callback for the clicked note.
 * @param note Note associated with the clicked item.
 */
internal class NoteMenuClickAction(
    private val onNoteClick: (Note) -> Unit,
    private val note: Note
) : () -> Unit {
    /**
     * Behaves exactly like NoteClickAction: forwards the note captured at construction to
     * onNoteClick.
     */
    override operator fun invoke() {
        onNoteClick(note)
    }
}

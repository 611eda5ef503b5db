package online.dortetor.transcriber.ui.notes

import online.dortetor.transcriber.data.entity.Note

/**
 * Builds the callback invoked when a note card is clicked.
 *
 * @param onNoteClick User callback for the clicked note.
 * @param note Note associated with the clicked item.
 */
internal class NoteClickAction(
    private val onNoteClick: (Note) -> Unit,
    private val note: Note
) : () -> Unit {
    /**
     * Reports the note captured at construction, even if the list has since changed.
     */
    override operator fun invoke() {
        onNoteClick(note)
    }
}

/*
 * Renders one lazy-list row by looking up the note at the given index and showing it with restore
 * and permanent-delete actions.
 */
package online.dortetor.transcriber.ui.trash

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import online.dortetor.transcriber.data.entity.Note

internal class TrashItemContent(
    private val items: List<Note>,
    private val onRestoreNote: (Note) -> Unit,
    private val onPermanentlyDeleteNote: (Note) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Both callbacks capture this one note, so each acts on the row's own note.
        val note = items[index]
        DeletedNoteItem(
            note = note,
            onRestore = { onRestoreNote(note) },
            onPermanentlyDelete = { onPermanentlyDeleteNote(note) }
        )
    }
}

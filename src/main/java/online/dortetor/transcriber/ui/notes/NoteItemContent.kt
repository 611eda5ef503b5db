package online.dortetor.transcriber.ui.notes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.ui.gesture.SwipeableNoteCard
import online.dortetor.transcriber.viewmodel.NotesViewModel

/**
 * Content of one row in the notes list: a swipeable card for the note at the given index.
 */
class NoteItemContent(
    private val items: List<Note>,
    private val onNoteClick: (Note) -> Unit,
    private val scope: CoroutineScope,
    private val viewModel: NotesViewModel,
    private val snackbarHostState: SnackbarHostState
) {
    /**
     * Called from a lazy-list item as content(this, index); the item scope arrives as the first
     * parameter.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Index must lie within items, otherwise this throws.
        val note = items[index]
        // Keyed so each callback is rebuilt only when its inputs change, keeping the same lambda
        // instance across recompositions.
        val onClick = remember(onNoteClick, note) { NoteClickAction(onNoteClick, note) }
        val onDelete = remember(scope, viewModel, note) {
            DeleteNoteAction(scope, viewModel, note)
        }
        val onContextMenu = remember(onNoteClick, note) { NoteMenuClickAction(onNoteClick, note) }
        val onEdit = remember { NoOpAction }
        val showUndo = remember(scope) { UndoSnackbarLauncher(scope, snackbarHostState) }
        SwipeableNoteCard(
            note = note,
            onClick = onClick,
            onDelete = onDelete,
            onContextMenu = onContextMenu,
            onEdit = onEdit,
            onShowSnackbar = showUndo
        )
    }
}

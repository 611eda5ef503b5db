/*
 * Lets callers that do not suspend trigger showUndoSnackbar: invoke launches it in the given scope
 * and returns at once.
 */
package online.dortetor.transcriber.ui.notes

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Helper to launch undo snackbar from composable scope.
 */
internal class UndoSnackbarLauncher(
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState
) : (String, () -> Unit) -> Unit {
    override operator fun invoke(message: String, onUndo: () -> Unit) {
        // Each call gets its own coroutine; cancelling the scope ends the wait without calling
        // onUndo.
        scope.launch {
            showUndoSnackbar(snackbarHostState, message, onUndo)
        }
    }
}

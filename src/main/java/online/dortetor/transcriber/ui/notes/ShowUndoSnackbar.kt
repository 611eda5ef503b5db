package online.dortetor.transcriber.ui.notes

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import kotlinx.coroutines.withTimeoutOrNull
import online.dortetor.transcriber.ui.gesture.UNDO_WINDOW_MS

/**
 * Show a snackbar with an undo action.
 * The undo callback is invoked if the user taps "Undo" before the snackbar auto-dismisses.
 */
internal suspend fun showUndoSnackbar(
    snackbarHostState: SnackbarHostState,
    message: String,
    onUndo: () -> Unit
) {
    // Suspends until the snackbar is dismissed or its action tapped. It is dismissed after
    // UNDO_WINDOW_MS, queue wait included, when the swiped card deletes the note, so Undo never
    // shows for a note that is already gone.
    val result = withTimeoutOrNull(UNDO_WINDOW_MS) {
        snackbarHostState.showSnackbar(
            message = message,
            actionLabel = "Undo",
            withDismissAction = false,
            duration = SnackbarDuration.Short
        )
    }
    // Any other result, such as timeout, leaves the change in place.
    if (result == SnackbarResult.ActionPerformed) {
        onUndo()
    }
}

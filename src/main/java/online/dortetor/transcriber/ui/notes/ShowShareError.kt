/*
 * Shows a share error in a dismissible snackbar, suspending the caller until it closes.
 */
package online.dortetor.transcriber.ui.notes

import androidx.compose.material3.SnackbarHostState

suspend fun showShareError(
    snackbarHostState: SnackbarHostState,
    error: String
) {
    snackbarHostState.showSnackbar(
        message = error,
        withDismissAction = true
    )
}

/*
 * Shows a fixed error message in a snackbar with a dismiss button; with a null host state,
 * invoking it does nothing.
 */
package online.dortetor.transcriber.ui.components

import androidx.compose.material3.SnackbarHostState

class SelectionErrorSnackbarAction(
    private val snackbarHostState: SnackbarHostState?,
    private val error: String
) {
    suspend operator fun invoke() {
        snackbarHostState?.showSnackbar(
            message = error,
            withDismissAction = true
        )
    }
}

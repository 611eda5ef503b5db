/*
 * Composable function object for the dialog's confirm action. It shares the same MutableState flag
 * as CancelButton, so either button can hide the dialog, but only this one calls the view model.
 */
package online.dortetor.transcriber.ui.notes

import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import online.dortetor.transcriber.viewmodel.NotesViewModel

/**
 * Confirm button of the delete-all dialog: deletes every note and closes the dialog.
 */
internal class DeleteAllButton(
    private val viewModel: NotesViewModel,
    private val showDeleteAllDialogDelegate: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Within one click, deleteAllNotes runs before the flag is cleared. The label takes its
        // text colour from the theme's error colour.
        TextButton(
            onClick = {
                viewModel.deleteAllNotes()
                showDeleteAllDialogDelegate.value = false
            },
            colors = ButtonDefaults.textButtonColors(
                contentColor = MaterialTheme.colorScheme.error
            )
        ) {
            Text("Delete All")
        }

    }
}

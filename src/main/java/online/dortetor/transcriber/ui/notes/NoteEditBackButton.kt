/*
 * Renders a back arrow that leaves the note editor only when nothing is pending; with unsaved
 * edits it raises the unsaved-changes dialog through shared state instead.
 */
package online.dortetor.transcriber.ui.notes

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import online.dortetor.transcriber.R

@Composable
internal fun NoteEditBackButton(
    onBackClick: () -> Unit,
    hasUnsavedChanges: MutableState<Boolean>,
    showUnsavedChangesDialog: MutableState<Boolean>
) {
    IconButton(
        onClick = {
            if (hasUnsavedChanges.value) {
                // Only sets the flag and does not call onBackClick, so leaving must be done by
                // whatever code reacts to this flag.
                showUnsavedChangesDialog.value = true
            } else {
                onBackClick()
            }
        }
    ) {
        androidx.compose.material3.Icon(
            Icons.Default.ArrowBack,
            contentDescription = stringResource(R.string.back)
        )
    }
}

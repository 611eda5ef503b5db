package online.dortetor.transcriber.ui.notes

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import online.dortetor.transcriber.R
import online.dortetor.transcriber.viewmodel.NotesViewModel

@Composable
internal fun ColumnScope.NotesListMenuItems(
    viewModel: NotesViewModel,
    showDeleteAllDialog: MutableState<Boolean>,
    showMenu: MutableState<Boolean>,
) {
    // Nothing is deleted here; the item only raises the confirmation flag, then closes the menu.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.delete_all_notes)) },
        onClick = {
            showDeleteAllDialog.value = true
            showMenu.value = false
        },
        leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null) },
    )
    // Like the delete item, this resets showMenu, so the dropdown closes after either choice.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.refresh)) },
        onClick = {
            viewModel.refreshNotes()
            showMenu.value = false
        },
        leadingIcon = { Icon(Icons.Default.Refresh, contentDescription = null) },
    )
}

/*
 * Fills a dropdown column with the overflow actions of the notes list. Delete all only raises
 * showDeleteAllDialog and leaves the deletion to whoever shows that dialog. Refresh calls the view
 * model directly, and the four items after it each pass a Screen to onOpenScreen. Every item sets
 * showMenu to false, so the menu closes once a choice is made.
 */
package online.dortetor.transcriber.ui.notes

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Label
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import online.dortetor.transcriber.R
import online.dortetor.transcriber.Screen
import online.dortetor.transcriber.viewmodel.NotesViewModel

/**
 * The ColumnScope receiver means this can only be called inside a column-scoped content lambda,
 * such as a DropdownMenu's.
 */
@Composable
internal fun ColumnScope.NotesListMenuItems(
    viewModel: NotesViewModel,
    showDeleteAllDialog: MutableState<Boolean>,
    showMenu: MutableState<Boolean>,
    onOpenScreen: (Screen) -> Unit,
) {
    // The dialog flag and the menu flag change in the same click, so the confirmation takes the
    // menu's place.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.delete_all_notes)) },
        onClick = {
            showDeleteAllDialog.value = true
            showMenu.value = false
        },
        leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null) },
    )
    // Refresh runs at once with no confirmation, unlike delete all.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.refresh)) },
        onClick = {
            viewModel.refreshNotes()
            showMenu.value = false
        },
        leadingIcon = { Icon(Icons.Default.Refresh, contentDescription = null) },
    )
    // The notes' own screens: each item closes the menu and opens its screen.
    listOf(
        Triple(R.string.tags, Icons.AutoMirrored.Filled.Label, Screen.TagManagement),
        Triple(R.string.search_notes, Icons.Default.Search, Screen.Search),
        Triple(R.string.export_notes, Icons.Default.Share, Screen.Export),
        Triple(R.string.backup_notes, Icons.Default.Backup, Screen.BackupRestore),
    ).forEach { (label, icon, screen) ->
        DropdownMenuItem(
            text = { Text(stringResource(label)) },
            onClick = {
                showMenu.value = false
                onOpenScreen(screen)
            },
            leadingIcon = { Icon(icon, contentDescription = null) },
        )
    }
}

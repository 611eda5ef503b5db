/*
 * Renders the top-bar actions of the notes list: a search toggle button and an overflow menu. The
 * search-bar and delete-all-dialog flags are MutableState owned by the caller. The menu's expanded
 * flag is local and remembered across recompositions.
 */
package online.dortetor.transcriber.ui.notes

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import online.dortetor.transcriber.Screen
import online.dortetor.transcriber.viewmodel.NotesViewModel

/**
 * Actions du header de l'écran liste des notes (recherche et menu déroulant).
 */
internal class NotesListTopBarActions(
    private val viewModel: NotesViewModel,
    private val showSearchBar: MutableState<Boolean>,
    private val showDeleteAllDialog: MutableState<Boolean>,
    private val onOpenScreen: (Screen) -> Unit,
) {
    @Composable
    fun RowScope.Actions() {
        IconButton(onClick = remember(viewModel) { { toggleSearch(viewModel, showSearchBar) } }) {
            SearchOrClearIcon(showSearchBar)
        }
        // Menu visibility is local to this composable and does not survive leaving the
        // composition.
        val showMenu = remember { mutableStateOf(false) }
        Box(contentAlignment = Alignment.TopStart) {
            IconButton(onClick = { showMenu.value = true }) {
                NotesListMenuIcon()
            }
            DropdownMenu(
                expanded = showMenu.value,
                onDismissRequest = { showMenu.value = false },
            ) {
                // The menu items receive the menu's expanded state along with the delete dialog
                // flag and the navigation callback.
                NotesListMenuItems(viewModel, showDeleteAllDialog, showMenu, onOpenScreen)
            }
        }
    }

    /**
     * Hiding the search bar also clears the view model's search, so the list does not stay
     * narrowed by a query that is no longer visible. Showing the bar only flips the flag.
     */
    private fun toggleSearch(viewModel: NotesViewModel, showSearchBar: MutableState<Boolean>) {
        if (showSearchBar.value) {
            viewModel.clearSearch()
            showSearchBar.value = false
        } else {
            showSearchBar.value = true
        }
    }
}

/*
 * Picks the icon and its spoken label from showSearchBar: a clear icon labelled clear_search while
 * the bar is open, otherwise a search icon labelled search_notes.
 */
package online.dortetor.transcriber.ui.notes

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import online.dortetor.transcriber.R

@Composable
internal fun SearchOrClearIcon(showSearchBar: MutableState<Boolean>) {
    // Only reads the flag and never changes it, so the caller must toggle showSearchBar.
    Icon(
        imageVector = if (showSearchBar.value) Icons.Default.Clear else Icons.Default.Search,
        contentDescription =
            stringResource(
                if (showSearchBar.value) R.string.clear_search else R.string.search_notes,
            ),
    )
}

/*
 * Draws the top of the notes list in one of two layouts, chosen by showSearchBar: a borderless
 * single-line search field, or the app title with a note count. The search field displays
 * searchQuery but sends every edit to NotesViewModel.searchNotes, so the shown text changes only
 * once the view model updates that state. The focus requester is attached only to the search
 * field, so callers can move focus into it after opening the bar.
 */
package online.dortetor.transcriber.ui.notes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import online.dortetor.transcriber.R
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.viewmodel.NotesViewModel

@Composable
internal fun NotesListHeader(
    searchFocusRequester: FocusRequester,
    viewModel: NotesViewModel,
    showSearchBar: MutableState<Boolean>,
    searchQuery: State<String>,
    notes: State<List<Note>>,
) {
    // Reading showSearchBar.value during composition makes the header recompose and swap layouts
    // whenever the flag flips.
    if (showSearchBar.value) {
        // The requester is attached only while this field is in composition, so a focus request
        // made while showSearchBar is false has no target.
        TextField(
            value = searchQuery.value,
            onValueChange = { query -> viewModel.searchNotes(query) },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(searchFocusRequester),
            placeholder = { Text(stringResource(R.string.search_notes)) },
            singleLine = true,
            colors = TextFieldDefaults.colors(
                focusedContainerColor = Color.Transparent,
                unfocusedContainerColor = Color.Transparent,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
            ),
        )
    } else {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.app_name),
                style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.onBackground,
                fontWeight = FontWeight.Bold,
            )
            // With zero notes the count line is left out and only the title shows; with 3 notes,
            // the notes_count string is formatted with 3.
            if (notes.value.isNotEmpty()) {
                Text(
                    text = stringResource(R.string.notes_count, notes.value.size),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/*
 * Holds the search screen's building blocks: the search field, the empty state and a result card.
 * The caller owns the query and the active flag. SearchBar only reports typing, focus and search
 * actions upward, and shows its suggestion content while active is true. SearchEmptyState offers
 * each word of a multi-word query as a search of its own. SearchResultCard parses the query with
 * QueryParser, drops excluded terms and highlights the rest in the note's text.
 */
package online.dortetor.transcriber.ui.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import online.dortetor.transcriber.R
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.search.OperatorType
import online.dortetor.transcriber.search.QueryParser
import online.dortetor.transcriber.search.TextHighlighter
import java.text.DateFormat
import java.util.Date

/**
 * Search field of SearchScreen; [content] (the suggestions) shows below it while it is active.
 */
@Composable
fun SearchBar(
    query: String,
    onQueryChange: (String) -> Unit,
    onSearch: (String) -> Unit,
    onClear: () -> Unit,
    active: Boolean,
    onActiveChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    // active comes from the caller. The bar reports changes through onActiveChange but never
    // stores the flag itself.
    Column(modifier = modifier.fillMaxWidth()) {
        // Each keystroke reports the new query first and then asks to be active. Focus changes
        // report true or false, so losing focus hides the suggestions. The keyboard's search
        // action passes the current query and changes neither focus nor active.
        OutlinedTextField(
            value = query,
            onValueChange = {
                onQueryChange(it)
                // Typing again after a search (the field keeps its focus) shows the suggestions again.
                onActiveChange(true)
            },
            modifier = Modifier
                .fillMaxWidth()
                .onFocusChanged { onActiveChange(it.isFocused) },
            placeholder = { Text(stringResource(R.string.search_notes)) },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = stringResource(R.string.search)) },
            trailingIcon = {
                if (query.isNotEmpty()) {
                    // Shown only for a non-empty query. The bar itself changes nothing, so the
                    // caller's onClear decides what clearing means.
                    IconButton(onClick = onClear) {
                        Icon(Icons.Default.Clear, contentDescription = stringResource(R.string.clear_search))
                    }
                }
            },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { onSearch(query) })
        )
        // The suggestions run in this Column's scope, directly below the field.
        if (active) {
            content()
        }
    }
}

/**
 * Shown when there are no results: the idle hint for a blank query, otherwise "no results" with
 * the query's single words offered as other searches.
 */
@Composable
fun SearchEmptyState(
    query: String,
    onSearchSuggestion: (String) -> Unit = {},
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // A blank query shows the plain search icon, and anything else shows the "no results"
        // icon.
        Icon(
            imageVector = if (query.isBlank()) Icons.Default.Search else Icons.Default.SearchOff,
            contentDescription = null,
            modifier = Modifier.size(64.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
        if (query.isBlank()) {
            Text(text = stringResource(R.string.search_notes), style = MaterialTheme.typography.titleMedium)
        } else {
            Text(text = stringResource(R.string.no_search_results), style = MaterialTheme.typography.titleMedium)
            Text(
                text = stringResource(R.string.no_search_results_description),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center
            )
            // Trimmed, then split on runs of whitespace. For example, "  red  apple " becomes
            // ["red", "apple"]. Words are taken as typed, with any operator characters still
            // attached.
            val words = query.trim().split(Regex("\\s+"))
            // A one-word query would only offer itself, so chips appear only for two or more
            // words.
            if (words.size > 1) {
                Text(text = stringResource(R.string.try_different_search), style = MaterialTheme.typography.labelLarge)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    words.forEach { word ->
                        AssistChip(onClick = { onSearchSuggestion(word) }, label = { Text(word) })
                    }
                }
            }
        }
    }
}

/**
 * One search hit: the note's text with the query's terms highlighted (QueryParser's, bar the excluded
 * ones), its date, and delete.
 */
@Composable
fun SearchResultCard(
    note: Note,
    query: String,
    onNoteClick: () -> Unit,
    onDeleteNote: () -> Unit
) {
    // The highlighter is kept across recompositions, but a new QueryParser parses the query on
    // every recomposition.
    val highlighter = androidx.compose.runtime.remember { TextHighlighter() }
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onNoteClick)
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.Top) {
            Column(modifier = Modifier.weight(1f)) {
                // Shows the enhanced text when present, otherwise the transcription. Terms are
                // every parsed value whose type is not EXCLUDE. Output stops at three lines with
                // an ellipsis.
                Text(
                    text = highlighter.highlightText(
                        text = note.enhancedText ?: note.transcribedText,
                        searchTerms = QueryParser().parse(query).filter { it.type != OperatorType.EXCLUDE }.map { it.value }
                    ),
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(modifier = Modifier.height(4.dp))
                // createdAt is read as epoch milliseconds and shown as a medium date and short
                // time in the default locale.
                Text(
                    text = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(note.createdAt)),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // Calls onDeleteNote straight away. This card asks for no confirmation.
            IconButton(onClick = onDeleteNote) {
                Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.delete_note))
            }
        }
    }
}

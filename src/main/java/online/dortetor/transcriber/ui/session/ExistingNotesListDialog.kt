/*
 * Shows the dialog that picks which note the next recording is appended to.
 * ExistingNotesListDialog owns the search text, a coroutine scope and a ClipboardService. On each
 * recomposition it filters the notes by the trimmed query, case-insensitively, against title or
 * preview text. It then passes all of this, with the unfiltered list, to ExistingNotesListCard
 * inside a full-width dialog. ExistingNotesListContent lays out a back header, the search field, a
 * loading, empty or list area, and the confirm actions from the same inputs.
 */
package online.dortetor.transcriber.ui.session

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.CoroutineScope
import online.dortetor.transcriber.R
import online.dortetor.transcriber.clipboard.ClipboardService

/**
 * Lets the user pick the note the next recording is appended to, with a search over the titles
 * and texts of the recent notes.
 */
@Composable
fun ExistingNotesListDialog(
    notes: List<NotePreview>,
    selectedNoteId: String?,
    onNoteSelect: (NotePreview) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    isLoading: Boolean,
) {
    val context = LocalContext.current
    // Lives only while the dialog is composed, so reopening the dialog starts with an empty
    // search.
    val searchQuery = remember { mutableStateOf("") }
    val coroutineScope = rememberCoroutineScope()
    // Keyed on the context, so a new service is built only when the context changes.
    val clipboardService = remember(context) { ClipboardService(context) }
    val query = searchQuery.value.trim()
    // An empty trimmed query keeps every note. For example, "  meeting " becomes "meeting" and
    // matches the title "Team Meeting".
    val filteredNotes = if (query.isEmpty()) notes else notes.filter {
        it.title.contains(query, ignoreCase = true) || it.previewText.contains(query, ignoreCase = true)
    }
    // usePlatformDefaultWidth = false lets the content set its own width instead of the platform
    // dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        ExistingNotesListCard(
            modifier = Modifier,
            selectedNoteId = selectedNoteId,
            onDismiss = onDismiss,
            searchQuery = searchQuery,
            isLoading = isLoading,
            filteredNotes = filteredNotes,
            notes = notes,
            onNoteSelected = onNoteSelect,
            clipboardService = clipboardService,
            coroutineScope = coroutineScope,
            onConfirm = onConfirm,
        )
    }
}

/**
 * Lays out the picker from state held by the caller. The search field writes straight into the
 * caller's searchQuery, so the filtered list changes only when the caller recomposes. Both notes
 * and filteredNotes are needed: the unfiltered list decides loading and actions, and the filtered
 * one decides what is listed.
 */
@Composable
internal fun ExistingNotesListContent(
    selectedNoteId: String?,
    onDismiss: () -> Unit,
    searchQuery: MutableState<String>,
    isLoading: Boolean,
    filteredNotes: List<NotePreview>,
    notes: List<NotePreview>,
    onNoteSelected: (NotePreview) -> Unit,
    clipboardService: ClipboardService,
    coroutineScope: CoroutineScope,
    onConfirm: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(
                onClick = onDismiss,
                modifier = Modifier.accessibilityDescription(SessionAccessibility.BACK_BUTTON),
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
            Text(
                text = stringResource(R.string.append_to_existing),
                style = MaterialTheme.typography.titleLarge,
            )
        }
        OutlinedTextField(
            value = searchQuery.value,
            onValueChange = { searchQuery.value = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp)
                .accessibilityDescription(SessionAccessibility.SEARCH_FIELD),
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            singleLine = true,
        )
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            when {
                // The spinner shows only while loading with nothing loaded yet. Loading with notes
                // already present shows the list. An empty filtered list shows "no notes found",
                // whether there are no notes at all or none match.
                isLoading && notes.isEmpty() -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                filteredNotes.isEmpty() -> Text(
                    text = stringResource(R.string.no_notes_found),
                    modifier = Modifier.align(Alignment.Center),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Keyed by note id, so items keep their identity as the filter changes.
                    // LazyColumn requires these keys to be unique.
                    items(filteredNotes.size, key = { filteredNotes[it].id }) { index ->
                        NotesListItem(
                            index = index,
                            items = filteredNotes,
                            selectedNoteId = selectedNoteId,
                            onNoteSelected = onNoteSelected,
                            coroutineScope = coroutineScope,
                            clipboardService = clipboardService,
                        )
                    }
                }
            }
        }
        // The actions depend on the unfiltered list, so they stay visible even when the filter
        // hides every note, including the selected one.
        AnimatedVisibility(visible = notes.isNotEmpty()) {
            ExistingNotesListDialogActions(
                onDismiss = onDismiss,
                onConfirm = onConfirm,
                selectedNoteId = selectedNoteId,
            )
        }
    }
}

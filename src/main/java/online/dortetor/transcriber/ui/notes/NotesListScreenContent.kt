/*
 * Draws the body of the notes list screen: an optional tag filter card, a color filter card, and a
 * content area that shows the notes left after both filters. The tag card is shown only when a tag
 * view model is supplied and at least one tag exists. The notes on screen come from the tag view
 * model's filtered notes when any tag is selected, or from all notes otherwise, and are then
 * narrowed by the selected colors. A single when block then shows one of these: a loading spinner,
 * a transcription placeholder, one of several empty states, or the scrolling list. Side effects
 * show and clear errors, clear messages, and run a delete-all confirmation dialog through a flag
 * held in MutableState.
 */
package online.dortetor.transcriber.ui.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.data.entity.NoteColor
import online.dortetor.transcriber.data.entity.Tag
import online.dortetor.transcriber.viewmodel.NotesUiState
import online.dortetor.transcriber.viewmodel.NotesViewModel
import online.dortetor.transcriber.viewmodel.TagManagementUiState
import online.dortetor.transcriber.viewmodel.TagManagementViewModel

/**
 * The filter selections and the dialog flag arrive as caller-owned MutableState. Any write made
 * here, such as the dialog resetting its flag, is therefore seen by the caller and recomposes this
 * content.
 */
@Composable
internal fun NotesListScreenContent(
    paddingValues: PaddingValues,
    tagManagementViewModel: TagManagementViewModel?,
    tagUiState: State<TagManagementUiState>,
    selectedTags: MutableState<List<Tag>>,
    useAndFiltering: MutableState<Boolean>,
    isColorFilterExpanded: MutableState<Boolean>,
    selectedColors: MutableState<List<NoteColor>>,
    notes: State<List<Note>>,
    isTranscribing: Boolean,
    transcriptionProgress: String,
    onNoteClick: (Note) -> Unit,
    scope: CoroutineScope,
    viewModel: NotesViewModel,
    uiState: State<NotesUiState>,
    searchQuery: State<String>,
    snackbarHostState: SnackbarHostState,
    showDeleteAllDialog: MutableState<Boolean>
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = paddingValues.calculateTopPadding(), bottom = 4.dp)
            .background(MaterialTheme.colorScheme.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // === TAG FILTER CARD ===
        if (tagManagementViewModel != null && tagUiState.value.allTags.isNotEmpty()) {
            // Inside this branch tagManagementViewModel is smart-cast to non-null, so it can be
            // passed to NotesListTagFilterContent.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 4.dp),
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
            ) {
                // A new filter content object is built on each recomposition, and its Content
                // composable is called with that object as receiver.
                with(
                    NotesListTagFilterContent(
                        tagManagementViewModel = tagManagementViewModel,
                        tagUiState = tagUiState,
                        selectedTags = selectedTags,
                        useAndFiltering = useAndFiltering
                    )
                ) { Content() }
            }
        }

        // === COLOR FILTER CARD ===
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 4.dp),
            shape = RoundedCornerShape(14.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
        ) {
            // Besides the color selection, the color section receives the notes, the selected tags
            // and the tag state, and invoke() draws it inside the card.
            with(
                ColorFilterSection(
                    isColorFilterExpanded = isColorFilterExpanded,
                    selectedColors = selectedColors,
                    notes = notes,
                    selectedTags = selectedTags,
                    tagUiState = tagUiState
                )
            ) { invoke() }
        }

        // Content
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Apply combined filters (tags + colors)
            val allNotes = notes.value
            // Despite its name, this holds the selected Tag objects, not ids. Only whether it is
            // empty matters below.
            val selectedTagIds = selectedTags.value
            val selectedColorList = selectedColors.value
            // This list is prepared by the tag view model and is used only while at least one tag
            // is selected.
            val tagFilteredNotes = tagUiState.value.filteredNotes

            // The result is recomputed only when one of the four keys changes. Example: one tag is
            // selected and filteredNotes holds three notes, two red and one blue; selecting red
            // gives the two red notes. With no tags and no colors selected, allNotes is returned
            // unchanged.
            val displayedNotes = remember(allNotes, selectedTagIds, selectedColorList, tagFilteredNotes) {
                // First apply tag filter
                val tagFiltered = if (selectedTagIds.isNotEmpty()) {
                    // Each filtered entry wraps a note, so only the wrapped note is kept.
                    tagFilteredNotes.map { it.note }
                } else {
                    allNotes
                }

                // Then apply color filter at note level
                if (selectedColorList.isNotEmpty()) {
                    // A note matches when its color string equals the hexValue of one of the
                    // selected colors. The list of hex values is rebuilt for every note.
                    tagFiltered.filter { note ->
                        note.color in selectedColorList.map { it.hexValue }
                    }
                } else {
                    tagFiltered
                }
            }

            when {
                // Branch order decides which state is shown. Loading comes first, then the
                // transcription placeholder, then the search, tag and color empty states in that
                // order. So an empty result with both a search query and selected tags shows the
                // search message.
                uiState.value.isLoading || tagUiState.value.isLoading -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator()
                    }
                }
                // While nothing is shown but a transcription is running, one shimmer card stands
                // in for the list. A blank progress string falls back to a default label.
                displayedNotes.isEmpty() && isTranscribing -> {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        ShimmerNoteCard(progress = transcriptionProgress.ifBlank { "Transcribing audio..." })
                    }
                }
                displayedNotes.isEmpty() && searchQuery.value.isNotBlank() -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        EmptySearchState()
                    }
                }
                displayedNotes.isEmpty() && selectedTags.value.isNotEmpty() -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        EmptyTagFilterState(filterTags = selectedTags.value)
                    }
                }
                displayedNotes.isEmpty() && selectedColors.value.isNotEmpty() -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        EmptyColorFilterState(filterColors = selectedColors.value)
                    }
                }
                // This branch is reached only when the list is empty, no transcription runs, the
                // search query is blank, and no tag or color is selected.
                displayedNotes.isEmpty() -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        EmptyNotesState()
                    }
                }
                else -> {
                    val listState = rememberLazyListState()
                    // This keeps the last seen list size across recompositions. It starts at the
                    // size when this branch is first entered, so the effect's first run does not
                    // scroll.
                    val itemCount = remember { mutableStateOf(displayedNotes.size) }

                    // The effect is keyed on the size, so it runs again whenever the count
                    // changes. Example: going from 5 to 6 notes waits 100 ms and then scrolls to
                    // the top to show the new item; going from 6 to 5 only stores 5.
                    LaunchedEffect(displayedNotes.size) {
                        if (displayedNotes.size > itemCount.value) {
                            delay(100)
                            listState.animateScrollToItem(0)
                        }
                        itemCount.value = displayedNotes.size
                    }

                    // weight(1f) lets the list fill the height left over in the enclosing Column.
                    LazyColumn(
                        state = listState,
                        modifier = Modifier.weight(1f),
                        contentPadding = PaddingValues(0.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        if (isTranscribing) {
                            // A constant key keeps the placeholder's identity stable across
                            // recompositions while transcription is running.
                            item(key = "shimmer_transcription") {
                                with(TranscribingNoteItem(transcriptionProgress)) { invoke() }
                            }
                        }

                        // This is built once each time the list content is composed, then called
                        // with the item scope and index for each row.
                        val noteItemContent = NoteItemContent(
                            items = displayedNotes,
                            onNoteClick = onNoteClick,
                            scope = scope,
                            viewModel = viewModel,
                            snackbarHostState = snackbarHostState
                        )
                        // Keys come from note ids, so rows keep their state when notes are added,
                        // removed or moved. LazyColumn rejects duplicate keys, so ids must be
                        // unique within displayedNotes.
                        items(
                            count = displayedNotes.size,
                            key = { index -> displayedNotes[index].id }
                        ) { index ->
                            noteItemContent(this, index)
                        }
                    }
                }
            }
        }
    }

    // Error handling
    uiState.value.error?.let { error ->
        LaunchedEffect(error) {
            // Shows the error in the snackbar, then clears it once the snackbar is gone. The effect
            // is keyed on the error value.
            snackbarHostState.showSnackbar(error.toString())
            // This runs only after showSnackbar returns. If the error changes first, the effect is
            // cancelled and starts again with the new value, so the old error is not cleared here.
            viewModel.clearError()
        }
    }

    // Message handling
    uiState.value.message?.let { message ->
        LaunchedEffect(message) {
            // The message is cleared as soon as it appears and is never shown on this screen.
            viewModel.clearMessage()
        }
    }

    // Delete All Confirmation Dialog
    if (showDeleteAllDialog.value) {
        // Every way out of the dialog (outside dismiss, confirm or cancel) sets the flag to false
        // so it closes. Confirm calls deleteAllNotes first.
        AlertDialog(
            onDismissRequest = { showDeleteAllDialog.value = false },
            title = { Text("Delete All Notes?") },
            text = { Text("This will permanently delete all notes and their audio files. This action cannot be undone.") },
            confirmButton = {
                Button(
                    onClick = {
                        viewModel.deleteAllNotes()
                        showDeleteAllDialog.value = false
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error
                    )
                ) {
                    Text("Delete All")
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteAllDialog.value = false }) {
                    Text("Cancel")
                }
            }
        )
    }
}

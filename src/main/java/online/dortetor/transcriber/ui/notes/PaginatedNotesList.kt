/*
 * Shows a list of notes that is sorted, filtered by a search query and paged, with optional
 * collapsible category sections. A collector combines the notes flow with the stored sort
 * preferences. For each emission it sorts, filters and builds section headers, then shows only the
 * first page. A second collector watches the list layout and appends the next page of filtered
 * notes once the last item is visible. The shared state holders drive the choice between the
 * error, empty and list views. Copy actions send text to a clipboard service that reports through
 * the snackbar host.
 */
package online.dortetor.transcriber.ui.notes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import online.dortetor.transcriber.clipboard.rememberClipboardService
import online.dortetor.transcriber.data.entity.Note

/**
 * Main paginated notes list composable
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PaginatedNotesList(
    notesFlow: Flow<List<Note>>,
    sortPreferences: SortPreferences,
    searchQuery: String = "",
    onNoteClick: (Note) -> Unit,
    onNoteDelete: (Note) -> Unit,
    modifier: Modifier = Modifier,
    paginationConfig: PaginationConfig = PaginationConfig(),
    enableSectionHeaders: Boolean = true
) {
    // Two separate composition-scoped coroutine scopes are kept. This one runs clipboard copies.
    // The next one runs the note-processing jobs.
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val clipboardService = rememberClipboardService(snackbarHostState, scope)
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // The sorting order comes from this manager's sortPreferencesFlow, not from the
    // sortPreferences parameter. The parameter is used only as a remember key and for
    // showEmptyCategories.
    val sortPreferencesManager = remember { SortPreferencesManager(context) }
    val sortingManager = remember { NoteSortingManager() }

    // State management
    val performanceState = remember {
        // Starting in the loading state keeps the empty-state message hidden until the first
        // emission has been processed.
        mutableStateOf(NoteListPerformanceState(isLoading = true))
    }
    // Index of the last page appended to displayedNotes. A value of 0 means only the first page is
    // shown.
    val currentPage = remember { mutableIntStateOf(0) }
    // Holds the sorted list before search filtering is applied.
    val allNotes = remember { mutableStateOf<List<Note>>(emptyList()) }
    // The full search result. Pages are cut from it in order.
    val filteredNotes = remember { mutableStateOf<List<Note>>(emptyList()) }
    // Always a prefix of filteredNotes: pages 0 through currentPage, in order.
    val displayedNotes = remember { mutableStateOf<List<Note>>(emptyList()) }
    val sectionHeaders = remember { mutableStateOf<List<SectionHeader>>(emptyList()) }
    // Ids of sections whose notes are hidden. Reloads don't reset it, so collapsed sections stay
    // collapsed after a new emission.
    val collapsedSections = remember { mutableStateOf(setOf<String>()) }
    // Incrementing this restarts the processing effect below, because it is one of that effect's
    // keys.
    val retryCount = remember { mutableIntStateOf(0) }

    // Combined flow for notes and preferences
    val combinedFlow = remember(sortPreferences, searchQuery) {
        // combine emits only after both flows have emitted once, then again on each later emission
        // from either. searchQuery is captured here, so the remember keys rebuild this flow when
        // the query changes.
        notesFlow.combine(sortPreferencesManager.sortPreferencesFlow) { notes, prefs ->
            Triple(notes, prefs, searchQuery)
        }
    }

    // Process notes with sorting and searching
    LaunchedEffect(combinedFlow, retryCount.intValue) {
        // The effect restarts, cancelling the old collect, when combinedFlow is rebuilt or
        // retryCount changes. Each emission is processed in a job launched in the remembered
        // coroutineScope. So collect doesn't wait for it, and restarting the effect doesn't cancel
        // it.
        combinedFlow.collect { (notes, prefs, query) ->
            coroutineScope.launch {
                // Clears any earlier error, so a successful reprocess leaves the error view.
                performanceState.value = performanceState.value.copy(
                    isLoading = true,
                    error = null
                )

                try {
                    // Sort notes using the sorting manager
                    val sorted = sortingManager.sortNotes(notes, prefs)
                    allNotes.value = sorted

                    // Apply search filtering
                    val searched = if (query.isBlank()) {
                        sorted
                    } else {
                        // A note matches if either text contains the query, ignoring case. The ==
                        // true test turns a null enhancedText into false. For example, the query
                        // "milk" matches the transcribed text "Buy Milk".
                        sorted.filter { note ->
                            note.transcribedText.contains(query, ignoreCase = true) ||
                                note.enhancedText?.contains(query, ignoreCase = true) == true
                        }
                    }
                    filteredNotes.value = searched

                    // Generate section headers if enabled
                    if (enableSectionHeaders) {
                        // Headers are built from the filtered list, so they describe only matching
                        // notes. When headers are disabled, sectionHeaders keeps its last value.
                        sectionHeaders.value = sortingManager.createSectionHeaders(searched, prefs)
                    }

                    // Show the first page
                    displayedNotes.value = searched.take(paginationConfig.pageSize)
                    currentPage.value = 0

                    // Update performance state
                    performanceState.value = performanceState.value.copy(
                        isLoading = false,
                        loadingProgress = 1f
                    )

                } catch (e: Exception) {
                    // Any exception from sorting or header creation ends loading and stores its
                    // message for the error view.
                    performanceState.value = performanceState.value.copy(
                        isLoading = false,
                        error = e.message
                    )
                }
            }
        }
    }

    // Handle lazy loading
    LaunchedEffect(listState) {
        // snapshotFlow emits again whenever the observed layout info changes, for example on
        // scrolling or a change in item count. Keyed on the remembered listState, so this effect
        // starts once.
        snapshotFlow { listState.layoutInfo }.collect { layoutInfo ->
            val totalItems = layoutInfo.totalItemsCount
            // With no visible items, the index falls back to 0. The shouldLoadMore test below then
            // needs totalItems of 1 or fewer.
            val lastVisibleIndex = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0

            // Load more once the end of the list is visible
            val shouldLoadMore = totalItems > 0 && lastVisibleIndex >= totalItems - 1

            // totalItems counts header and trailing items as well as notes. The last condition
            // uses integer division. With 45 matches and pageSize 20, 45 / 20 = 2, so pages 1 and
            // 2 can still be appended, and page 2 holds notes 40 to 44.
            if (shouldLoadMore && !performanceState.value.isLoading &&
                currentPage.value < (filteredNotes.value.size / paginationConfig.pageSize)
            ) {

                // Load more items
                val nextPage = currentPage.value + 1
                // Page n covers the filtered indices from n * paginationConfig.pageSize up to the next page.
                // drop and take clip at the end of the list, so a short final page just yields
                // fewer notes.
                val moreNotes = filteredNotes.value
                    .drop(nextPage * paginationConfig.pageSize)
                    .take(paginationConfig.pageSize)

                // Appending keeps earlier pages, so items already shown don't move.
                displayedNotes.value = displayedNotes.value + moreNotes
                currentPage.value = nextPage
            }
        }
    }

    // The outer Box lets the snackbar host sit over the content at the bottom.
    Box(modifier = modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Performance indicator
            if (performanceState.value.isLoading) {
                // Shown only while loading. The bar's fill comes from the state's loadingProgress.
                PerformanceIndicator(
                    state = performanceState.value,
                    modifier = Modifier.fillMaxWidth()
                )
            }

            // Main content
            Box(modifier = Modifier.fillMaxSize()) {
                // The error branch is checked first, so an error hides any notes already loaded.
                // The empty branch needs loading to be finished, so the initial load falls through
                // to the list branch.
                when {
                    // Retry clears the error and bumps retryCount, which restarts the collecting
                    // effect above.
                    performanceState.value.error != null -> {
                        // Error state
                        ErrorState(
                            error = performanceState.value.error!!,
                            onRetry = {
                                performanceState.value = performanceState.value.copy(
                                    isLoading = true,
                                    error = null
                                )
                                retryCount.intValue++
                            },
                            modifier = Modifier.align(Alignment.Center)
                        )
                    }

                    // searchQuery decides whether the message refers to a search or to having no
                    // notes at all.
                    displayedNotes.value.isEmpty() && !performanceState.value.isLoading -> {
                        // Empty state
                        EmptyNotesState(
                            searchQuery = searchQuery,
                            modifier = Modifier.align(Alignment.Center)
                        )
                    }

                    else -> {
                        // Notes list with sections
                        LazyColumn(
                            state = listState,
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(16.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // The sectioned layout is used only when headers are enabled and at
                            // least one exists. Otherwise all displayed notes render as one flat
                            // list.
                            if (enableSectionHeaders && sectionHeaders.value.isNotEmpty()) {
                                // Group notes by content category
                                val enhancedNotesGrouped = displayedNotes.value.groupBy { note ->
                                    val enhancedText = note.enhancedText ?: note.transcribedText
                                    // Only the displayed notes are grouped, so sections list the
                                    // loaded pages only. Classification uses enhancedText, falling
                                    // back to transcribedText only when enhancedText is null.
                                    BasicNoteCategoryClassifier.classifyContent(
                                        enhancedText
                                    )
                                }

                                // Render sections with headers
                                for (section in sectionHeaders.value) {
                                    // Get notes for this section based on grouping type
                                    val sectionNotes = when (section.type) {
                                        // A CATEGORY section is matched by comparing its id with
                                        // NoteCategory enum names. When no name matches, find
                                        // returns null and the lookup yields an empty list. Other
                                        // section types always get an empty list.
                                        SectionType.CATEGORY -> enhancedNotesGrouped[NoteCategory.values()
                                            .find { it.name == section.id }] ?: emptyList()

                                        else -> emptyList()
                                    }

                                    // Sections without notes appear, header only, only when
                                    // showEmptyCategories is set on the parameter preferences.
                                    if (sectionNotes.isNotEmpty() || sortPreferences.showEmptyCategories) {
                                        // Section header
                                        item(key = "header_${section.id}") {
                                            // isExpanded is derived from collapsedSections, so the
                                            // arrow and the visibility of the notes always agree.
                                            SectionHeaderItem(
                                                header = section,
                                                isExpanded = section.id !in collapsedSections.value,
                                                onClick = {
                                                    collapsedSections.value =
                                                        if (section.id in collapsedSections.value) {
                                                            // A new set is assigned instead of changing the old
                                                            // one, so the state write triggers recomposition.
                                                            collapsedSections.value - section.id
                                                        } else {
                                                            collapsedSections.value + section.id
                                                        }
                                                }
                                            )
                                        }

                                        // Section notes (only if not collapsed)
                                        if (section.id !in collapsedSections.value) {
                                            // Notes of a collapsed section emit no items, but its
                                            // header stays clickable so it can be expanded again.
                                            items(
                                                count = sectionNotes.size,
                                                key = { index -> "note_${sectionNotes[index].id}" }
                                            ) { index ->
                                                NoteListItem(
                                                    note = sectionNotes[index],
                                                    onClick = { onNoteClick(sectionNotes[index]) },
                                                    onDelete = { onNoteDelete(sectionNotes[index]) },
                                                    onCopy = {
                                                        scope.launch {
                                                            // Copies enhancedText unless it is null or empty, in
                                                            // which case transcribedText is copied. For example,
                                                            // an enhancedText of "" copies the transcribed text.
                                                            clipboardService.copyText(
                                                                sectionNotes[index].enhancedText?.ifEmpty { sectionNotes[index].transcribedText }
                                                                    ?: sectionNotes[index].transcribedText
                                                            )
                                                        }
                                                    }
                                                )
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Regular flat list
                                items(
                                    count = displayedNotes.value.size,
                                    key = { index -> displayedNotes.value[index].id }
                                ) { index ->
                                    NoteListItem(
                                        note = displayedNotes.value[index],
                                        onClick = { onNoteClick(displayedNotes.value[index]) },
                                        onDelete = { onNoteDelete(displayedNotes.value[index]) },
                                        onCopy = {
                                            scope.launch {
                                                // Same copy fallback as in the sectioned list. The
                                                // note is read from displayedNotes when the click
                                                // happens.
                                                clipboardService.copyText(
                                                    displayedNotes.value[index].enhancedText?.ifEmpty { displayedNotes.value[index].transcribedText }
                                                        ?: displayedNotes.value[index].transcribedText
                                                )
                                            }
                                        }
                                    )
                                }
                            }

                            // Adds a trailing item while loading, but only when notes are already
                            // shown.
                            if (performanceState.value.isLoading && displayedNotes.value.isNotEmpty()) {
                                item {
                                }
                            }
                        }
                    }
                }
            }
        }

        // Snackbar for clipboard actions
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter)
        )
    }
}

/**
 * Single note row shown as an enhanced note card
 */
@Composable
private fun NoteListItem(
    note: Note,
    onClick: () -> Unit,
    onDelete: () -> Unit,
    onCopy: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Converts the note with toEnhancedMetadata and passes the three callbacks through unchanged.
    EnhancedNoteCard(
        metadata = note.toEnhancedMetadata(),
        onClick = onClick,
        onDelete = onDelete,
        onCopy = onCopy,
        modifier = modifier
    )
}

/**
 * Performance indicator for loading states
 */
@Composable
private fun PerformanceIndicator(
    state: NoteListPerformanceState,
    modifier: Modifier = Modifier
) {
    if (state.isLoading) {
        // The progress lambda reads loadingProgress, so the bar is determinate rather than
        // indefinite.
        LinearProgressIndicator(
            progress = { state.loadingProgress },
            modifier = modifier
        )
    }
}

/**
 * Section header item
 */
@Composable
internal fun SectionHeaderItem(
    header: SectionHeader,
    isExpanded: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The whole card is the click target for toggling. Its background is the secondary container
    // colour at 30% opacity.
    Card(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.3f)
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) makes the text column take the remaining width, so the icon stays at the
            // end of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = header.title,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = header.subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            // The icon shows the action a click will take: an expanded section shows ExpandLess
            // with the description "Collapse".
            Icon(
                imageVector = if (isExpanded) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                contentDescription = if (isExpanded) "Collapse" else "Expand",
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * Empty state when no notes are found
 */
@Composable
private fun EmptyNotesState(
    searchQuery: String,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The query is quoted in the message so the user can see which search found nothing.
        Text(
            text = if (searchQuery.isNotBlank()) "No notes found for \"$searchQuery\"" else "No notes yet",
            style = MaterialTheme.typography.headlineSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Text(
            text = if (searchQuery.isNotBlank()) "Try adjusting your search terms"
            else "Create your first note by recording audio",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/**
 * Error state
 */
@Composable
private fun ErrorState(
    error: String,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The error text shown below the title is the exception message stored by the processing job.
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(
            text = "Error Loading Notes",
            style = MaterialTheme.typography.headlineSmall,
            color = MaterialTheme.colorScheme.error
        )
        Text(
            text = error,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // Clicking calls onRetry, which the list uses to clear the error and restart note
        // processing.
        Button(onClick = onRetry) {
        }
    }
}

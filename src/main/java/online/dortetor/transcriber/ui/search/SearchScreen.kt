/*
 * Builds the note search UI. SearchScreen picks a NoteRepository (the one passed in, or the shared
 * instance fetched in a launched effect) and wires the search engine, history, results and
 * analytics helpers into a SearchViewModel. It then hands off to SearchScreenContent. The content
 * composable collects the view model's state, result and suggestion flows and turns user input
 * back into view-model calls for query edits, submitted searches, suggestion picks, filter
 * changes, retries and note deletion. It draws one of a spinner, an error panel, an empty state or
 * the result list, checked in that order. Whether the filter panel and the suggestion dropdown are
 * open is kept in local remembered state, not in the view model.
 */
package online.dortetor.transcriber.ui.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import online.dortetor.transcriber.analytics.AnalyticsManager
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.data.repository.NoteRepository
import online.dortetor.transcriber.search.NoteSearchEngine
import online.dortetor.transcriber.search.SearchResultsManager
import online.dortetor.transcriber.search.SimpleSearchHistoryManager
import online.dortetor.transcriber.viewmodel.SearchViewModel
import online.dortetor.transcriber.viewmodel.SearchViewModelFactory

/**
 * Comprehensive Search Screen with advanced filtering, analytics, and state management
 */
@Composable
fun SearchScreen(
    onNoteClick: (Note) -> Unit,
    onBack: () -> Unit = {},
    modifier: Modifier = Modifier,
    repository: NoteRepository? = null
) {
    // Read once here so the same context reaches the repository lookup, the history manager and
    // the analytics manager.
    val context = LocalContext.current

    // Held in remembered state so that assigning the fetched instance recomposes the screen and
    // the null check below passes.
    var actualRepository by remember { mutableStateOf(repository) }

    // Get repository instance
    LaunchedEffect(Unit) {
        // The Unit key makes this effect run only on first composition, so a caller-supplied
        // repository is kept and the shared instance is fetched at most once.
        if (actualRepository == null) {
            actualRepository = NoteRepository.getInstance(context)
        }
    }

    // Nothing is shown until a repository is available
    val currentRepository = actualRepository
    // The first frame renders nothing when no repository was passed in, because the effect above
    // only fills it in after composition.
    if (currentRepository != null) {
        // Initialize required components
        val searchEngine = remember { NoteSearchEngine(currentRepository) }
        // These helpers are remembered without keys, so each is built once per composition entry
        // and reused across recompositions.
        val historyManager = remember { SimpleSearchHistoryManager(context) }
        // Gets the same engine instance the view model receives, so both go through one engine.
        val resultsManager = remember { SearchResultsManager(currentRepository, searchEngine) }
        val analyticsManager = remember { AnalyticsManager.getInstance(context) }

        // Create ViewModel
        val viewModel: SearchViewModel = viewModel(
            factory = SearchViewModelFactory(
                searchEngine = searchEngine,
                searchHistoryManager = historyManager,
                searchResultsManager = resultsManager,
                noteRepository = currentRepository,
                analyticsManager = analyticsManager
            )
        )

        // The viewModel() call returns an existing SearchViewModel for the current owner when
        // there is one, so the factory and its arguments only matter the first time.
        SearchScreenContent(
            viewModel = viewModel,
            onNoteClick = onNoteClick,
            onBack = onBack,
            modifier = modifier
        )
    }
}

/**
 * Comprehensive Search Screen with advanced filtering, analytics, and state management
 */
@Composable
private fun SearchScreenContent(
    viewModel: SearchViewModel,
    onNoteClick: (Note) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {

    // Collect state
    val searchState by viewModel.searchState.collectAsStateWithLifecycle()
    val searchResults by viewModel.searchResults.collectAsStateWithLifecycle()
    val searchSuggestions by viewModel.searchSuggestions.collectAsStateWithLifecycle()

    // Local UI state
    var isSearchActive by remember { mutableStateOf(false) }
    // The panel starts collapsed; while hidden, only the compact filter row below can change the
    // selected filter.
    var showFilters by remember { mutableStateOf(false) }

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Search bar with suggestions
        SearchBar(
            query = searchState.currentQuery,
            onQueryChange = viewModel::updateSearchQuery,
            onSearch = { query ->
                viewModel.performSearch(query)
                isSearchActive = false
            },
            onClear = viewModel::clearSearch,
            active = isSearchActive,
            onActiveChange = { active ->
                isSearchActive = active
            },
            modifier = Modifier.padding(16.dp)
        ) {
            // Search suggestions
            if (searchSuggestions.isNotEmpty()) {
                // Picking a suggestion also sets isSearchActive to false, which closes the
                // dropdown the same way a submitted search does.
                SearchSuggestions(
                    suggestions = searchSuggestions,
                    onSuggestionClick = { suggestion ->
                        viewModel.selectSearchSuggestion(suggestion)
                        isSearchActive = false
                    },
                    onSuggestionDelete = viewModel::deleteSearchSuggestion
                )
            }
        }

        // Only flips the local flag; the view model and the filter values do not change.
        Button(
            onClick = { showFilters = !showFilters },
            modifier = Modifier.padding(horizontal = 16.dp)
        ) {
            Text(if (showFilters) "Hide filters" else "More filters")
        }

        // Advanced filters
        if (showFilters) {
            // Rebuilt from the view model's state on every recomposition, so the panel always
            // shows the stored filters and keeps no copy of its own.
            val currentFilterState = SearchFilterState(
                selectedFilter = searchState.selectedFilter,
                dateRangeFilter = if (searchState.dateRangeStart != null && searchState.dateRangeEnd != null) {
                    // The null checks on both bounds just above keep these assertions from
                    // throwing; if only one end is set, no date filter is built at all.
                    DateRangeFilter(searchState.dateRangeStart!!, searchState.dateRangeEnd!!)
                } else null,
                confidenceFilter = searchState.minConfidence?.let { ConfidenceFilter(it) }
            )

            // Each panel change sends all three filters back to the view model, so a cleared
            // confidence or date range arrives as null and resets that filter.
            SearchFiltersPanel(
                filterState = currentFilterState,
                onFilterChange = { filterState ->
                    viewModel.updateSearchFilter(filterState.selectedFilter)
                    viewModel.updateConfidenceFilter(filterState.confidenceFilter?.minConfidence)
                    viewModel.updateDateRangeFilter(filterState.dateRangeFilter?.startDate, filterState.dateRangeFilter?.endDate)
                },
                modifier = Modifier.padding(horizontal = 16.dp)
            )
        }

        // Compact filters
        val compactFilterState = SearchFilterState(
            selectedFilter = searchState.selectedFilter,
            dateRangeFilter = if (searchState.dateRangeStart != null && searchState.dateRangeEnd != null) {
                // Built under the same rule as the panel state: both ends must be present or the
                // date filter is null.
                DateRangeFilter(searchState.dateRangeStart!!, searchState.dateRangeEnd!!)
            } else null,
            confidenceFilter = searchState.minConfidence?.let { ConfidenceFilter(it) }
        )

        // Always shown. Unlike the panel, it forwards only the selected filter, so confidence and
        // date values are left as they are.
        CompactSearchFilters(
            filterState = compactFilterState,
            onFilterChange = { filterState ->
                viewModel.updateSearchFilter(filterState.selectedFilter)
            }
        )

        Spacer(modifier = Modifier.height(8.dp))

        // Results
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            // The branches are checked in order, so loading wins over an error, and an error wins
            // over any results that are still held.
            when {
                searchState.isLoading -> {
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.Center)
                    )
                }

                // The fallback text only covers the type system; this branch is entered only when
                // the error is non-null.
                searchState.error != null -> {
                    ErrorState(
                        error = searchState.error ?: "Unknown error",
                        onRetry = viewModel::retryLastSearch,
                        modifier = Modifier.align(Alignment.Center)
                    )
                }

                // A typed query with no matches gets the empty state plus a callback that puts a
                // suggested query into the search field.
                searchResults.isEmpty() && searchState.currentQuery.isNotBlank() -> {
                    SearchEmptyState(
                        query = searchState.currentQuery,
                        onSearchSuggestion = viewModel::updateSearchQuery,
                        modifier = Modifier.align(Alignment.Center)
                    )
                }

                // Nothing typed and nothing found shows the idle empty state with an empty query
                // and no suggestion callback.
                searchResults.isEmpty() && searchState.currentQuery.isBlank() -> {
                    SearchEmptyState(
                        query = "",
                        modifier = Modifier.align(Alignment.Center)
                    )
                }

                else -> {
                    // Reached whenever results exist and nothing is loading or failed, even if the
                    // query has since been cleared.
                    LazyColumn(
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Keying items on note id keeps each row's state tied to its note when
                        // results reorder; Compose requires these keys to be unique within the
                        // list.
                        items(
                            searchResults,
                            key = { it.note.id }
                        ) { noteWithResult ->
                            SearchResultCard(
                                note = noteWithResult.note,
                                query = searchState.currentQuery,
                                onNoteClick = { onNoteClick(noteWithResult.note) },
                                onDeleteNote = { viewModel.deleteNote(noteWithResult.note) }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows the message from the search state and a button that runs the caller's retry action.
 */
@Composable
private fun ErrorState(
    error: String,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The caller passes a modifier that centers this column inside the results box.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "Search Error",
            style = MaterialTheme.typography.headlineSmall,
            color = MaterialTheme.colorScheme.error
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = error,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(modifier = Modifier.height(16.dp))
        // Calls the view model's retryLastSearch through the reference passed in above.
        Button(onClick = onRetry) {
            Text("Retry")
        }
    }
}

package online.dortetor.transcriber.search

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

import online.dortetor.transcriber.data.repository.NoteRepository
import online.dortetor.transcriber.ui.search.SearchFilter

import timber.log.Timber

/**
 * Manages search state, query processing, and result handling for the search functionality.
 */
class SearchResultsManager(
    private val noteRepository: NoteRepository,
    private val searchEngine: NoteSearchEngine,
    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
) {
    private val _searchQueryFlow = MutableStateFlow("")
    private val _searchState = MutableStateFlow(SearchState())
    val searchState: StateFlow<SearchState> = _searchState.asStateFlow()

    private val _searchResultsWithNotes = MutableStateFlow<List<NoteWithSearchResult>>(emptyList())
    val searchResultsWithNotes: StateFlow<List<NoteWithSearchResult>> = _searchResultsWithNotes.asStateFlow()
    
    // Performance monitoring
    private val _performanceMetrics = MutableSharedFlow<SearchPerformanceMetrics>()
    val performanceMetrics: SharedFlow<SearchPerformanceMetrics> = _performanceMetrics.asSharedFlow()
    
    // Job of the running search, cancelled when a new search starts
    private var currentSearchJob: kotlinx.coroutines.Job? = null

    // Last query that passed the debounce and distinct checks
    private var lastDistinctQuery: String? = null

    init {
        setupRealtimeSearch()
    }
    
    /**
     * Get notes corresponding to search results with their metadata
     */
    private suspend fun getNotesWithSearchResults(searchResults: List<SearchResult>): List<NoteWithSearchResult> {
        // first() takes one snapshot of the notes, so notes added after this point are not matched
        // until the next search.
        val allNotes = noteRepository.getAllNotes().first()
        // If two notes share an id, associateBy keeps the last one.
        val noteMap = allNotes.associateBy { it.id }
        
        // Keeps the engine's result order. Results whose note is missing are dropped, so the count
        // can be lower than the engine returned.
        return searchResults.mapNotNull { result ->
            noteMap[result.noteId]?.let { note ->
                NoteWithSearchResult(note, result)
            } ?: run {
                Timber.w("Note not found for search result: ${result.noteId}")
                null
            }
        }
    }

    /**
     * Perform search with the given query and current filters
     */
    private suspend fun performSearch(query: String) {
        // Cancel any previous search
        currentSearchJob?.cancel()
        
        // Returns once the job is launched, so callers never wait for results. Only the most
        // recent job is tracked, and starting a new one cancels the older one.
        currentSearchJob = coroutineScope.launch {
            val startTime = System.currentTimeMillis()
            
            try {
                _searchState.value = _searchState.value.copy(
                    isLoading = true,
                    currentQuery = query,
                    error = null
                )

                // Create search query with advanced filters
                val searchQuery = SearchQuery.create(
                    query = query,
                    filter = _searchState.value.selectedFilter,
                    fuzzyEnabled = _searchState.value.fuzzySearchEnabled
                ).copy(
                    minConfidenceScore = _searchState.value.minConfidence,
                    startDate = _searchState.value.dateRangeStart,
                    endDate = _searchState.value.dateRangeEnd,
                    sortBy = _searchState.value.sortBy,
                    sortOrder = _searchState.value.sortOrder
                )

                // Perform search
                val results = searchEngine.search(searchQuery)
                
                // Get corresponding notes for search results
                val resultsWithNotes = getNotesWithSearchResults(results)
                
                // For example, a start at 1000 and an end at 1620 gives 620 ms. That is over the
                // 500 ms threshold, so the query is flagged slow. Exactly 500 ms is not flagged.
                val duration = System.currentTimeMillis() - startTime
                
                _searchResultsWithNotes.value = resultsWithNotes
                _searchState.value = _searchState.value.copy(
                    isLoading = false,
                    resultCount = resultsWithNotes.size,
                    lastSearchTime = duration
                )
                
                // Emit performance metrics
                val metrics = SearchPerformanceMetrics(
                    query = query,
                    resultCount = resultsWithNotes.size,
                    searchTimeMs = duration,
                    timestamp = System.currentTimeMillis(),
                    isSlowSearch = duration > PERFORMANCE_WARNING_THRESHOLD_MS
                )
                // No replay buffer is set, so emit waits for the current collectors. If nothing is
                // collecting, the metrics are dropped.
                _performanceMetrics.emit(metrics)
                
                if (duration > PERFORMANCE_WARNING_THRESHOLD_MS) {
                    Timber.w("Slow search detected: ${duration}ms for query '$query'")
                }

            } catch (e: CancellationException) {
                // A superseded or cleared search just stops
                throw e
            } catch (e: Exception) {
                // Cancellation was rethrown above, so a superseded search never shows an error.
                val duration = System.currentTimeMillis() - startTime
                Timber.e(e, "Search failed for query: $query")
                _searchState.value = _searchState.value.copy(
                    isLoading = false,
                    error = "Search failed: ${e.message}",
                    lastSearchTime = duration
                )
            }
        }
    }

    /**
     * Setup real-time search with debouncing
     */
    private fun setupRealtimeSearch() {
        // Only a query that stays unchanged for 300 ms is searched. Typing "ab" and then "abc"
        // within that window searches only "abc". Because a repeated trimmed query is skipped,
        // re-running the same query has to go through performSearch directly.
        _searchQueryFlow
            .debounce(DEBOUNCE_DELAY_MS)
            .distinctUntilChanged()
            .onEach { query ->
                lastDistinctQuery = query
                if (query.length >= MIN_QUERY_LENGTH) {
                    performSearch(query)
                } else {
                    // Clear results immediately for short queries
                    clearResults()
                }
            }
            .catch { error ->
                Timber.e(error, "Error in real-time search flow")
                // Once catch runs, this collection has completed and later query changes are no
                // longer observed.
                _searchState.value = _searchState.value.copy(
                    isLoading = false,
                    error = "Search error: ${error.message}"
                )
            }
            .launchIn(coroutineScope)
    }

    /**
     * Sort results with notes based on the given criteria
     */
    private fun sortResultsWithNotes(
        results: List<NoteWithSearchResult>,
        sortBy: SearchSortBy,
        sortOrder: SortOrder
    ): List<NoteWithSearchResult> {
        val sorted = when (sortBy) {
            SearchSortBy.RELEVANCE -> results.sortedByDescending { it.searchResult.relevanceScore }
            SearchSortBy.DATE_CREATED -> results.sortedByDescending { it.note.createdAt }
            SearchSortBy.DATE_UPDATED -> results.sortedByDescending { it.note.updatedAt }
            SearchSortBy.CONFIDENCE_SCORE -> results.sortedByDescending { it.note.confidenceScore }
            SearchSortBy.DURATION -> results.sortedByDescending { it.note.duration }
            SearchSortBy.ALPHABETICAL -> results.sortedByDescending { 
                (it.note.enhancedText?.take(50) ?: it.note.transcribedText.take(50))
            }
        }
        
        // Each key is sorted descending first, so ascending is that order reversed. Ties come out
        // reversed as well.
        return if (sortOrder == SortOrder.ASCENDING) {
            sorted.reversed()
        } else {
            sorted
        }
    }

    /**
     * Trigger search if needed (for filter/sort changes)
     */
    private fun triggerSearchIfNeeded() {
        val currentQuery = _searchState.value.currentQuery
        if (currentQuery.length >= MIN_QUERY_LENGTH) {
            // Bypasses the debounce and distinct checks, so the same query runs again with the new
            // settings.
            coroutineScope.launch {
                performSearch(currentQuery)
            }
        }
    }

    /**
     * Clean up resources and cancel ongoing operations
     */
    fun cleanup() {
        currentSearchJob?.cancel()
        // After this, launch on this scope does nothing, so the manager cannot be reused.
        coroutineScope.cancel()
    }

    /**
     * Clear search results
     */
    fun clearResults() {
        currentSearchJob?.cancel()
        _searchResultsWithNotes.value = emptyList()
        _searchState.value = _searchState.value.copy(
            isLoading = false,
            resultCount = 0,
            error = null
        )
    }

    /**
     * Clear all search state
     */
    fun clearSearch() {
        _searchQueryFlow.value = ""
        clearResults()
        // Resets filters, sort, and fuzzy settings too, not just the query and results. The empty
        // query still passes through the debounce later and clears again.
        _searchState.value = SearchState()
    }

    /**
     * Retry last search
     */
    fun retryLastSearch() {
        val currentQuery = _searchState.value.currentQuery
        // Uses a blank check rather than MIN_QUERY_LENGTH, so a one-character query can be
        // retried.
        if (currentQuery.isNotBlank()) {
            coroutineScope.launch {
                performSearch(currentQuery)
            }
        }
    }

    /**
     * Toggle fuzzy search
     */
    fun toggleFuzzySearch() {
        _searchState.value = _searchState.value.copy(
            fuzzySearchEnabled = !_searchState.value.fuzzySearchEnabled
        )
        // Re-trigger search with new settings
        triggerSearchIfNeeded()
    }

    /**
     * Update confidence filter
     */
    fun updateConfidenceFilter(minConfidence: Float?) {
        _searchState.value = _searchState.value.copy(minConfidence = minConfidence)
        triggerSearchIfNeeded()
    }

    /**
     * Update date range filter
     */
    fun updateDateRangeFilter(startDate: Long?, endDate: Long?) {
        _searchState.value = _searchState.value.copy(
            dateRangeStart = startDate,
            dateRangeEnd = endDate
        )
        triggerSearchIfNeeded()
    }

    /**
     * Update search filter and trigger search
     */
    fun updateSearchFilter(filter: SearchFilter) {
        _searchState.value = _searchState.value.copy(selectedFilter = filter)
        // Re-trigger search with new filter if there's an active query
        val currentQuery = _searchState.value.currentQuery
        if (currentQuery.length >= MIN_QUERY_LENGTH) {
            coroutineScope.launch {
                performSearch(currentQuery)
            }
        }
    }

    /**
     * Update search query
     */
    fun updateSearchQuery(query: String) {
        // The flow and the length check below take the trimmed text; currentQuery keeps the raw
        // text.
        _searchQueryFlow.value = query.trim()
        _searchState.value = _searchState.value.copy(
            currentQuery = query,
            error = null
        )
        
        // Clear results if query is too short
        if (query.trim().length < MIN_QUERY_LENGTH) {
            clearResults()
        } else {
            // Marks searching right away, before the debounce fires, so the UI shows progress
            // during the delay. Text equal to the last query passed on is skipped by the flow, so
            // it only shows progress while a search is still running.
            _searchState.value = _searchState.value.copy(
                isLoading = query.trim() != lastDistinctQuery || currentSearchJob?.isActive == true
            )
        }
    }

    /**
     * Update sort options and re-sort current results
     */
    fun updateSorting(sortBy: SearchSortBy, sortOrder: SortOrder) {
        _searchState.value = _searchState.value.copy(
            sortBy = sortBy,
            sortOrder = sortOrder
        )
        
        // Re-sort current results
        val currentResults = _searchResultsWithNotes.value
        // Only the results in memory are reordered here, and no new search runs. New searches pass
        // the sort to the engine through SearchQuery.
        if (currentResults.isNotEmpty()) {
            val sorted = sortResultsWithNotes(currentResults, sortBy, sortOrder)
            _searchResultsWithNotes.value = sorted
        }
    }
    
    companion object {
        private const val DEBOUNCE_DELAY_MS = 300L
        private const val MIN_QUERY_LENGTH = 2
        private const val PERFORMANCE_WARNING_THRESHOLD_MS = 500L
    }
}

package online.dortetor.transcriber.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import online.dortetor.transcriber.analytics.AnalyticsManager
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.data.repository.NoteRepository
import online.dortetor.transcriber.search.NoteSearchEngine
import online.dortetor.transcriber.search.NoteWithSearchResult
import online.dortetor.transcriber.search.SearchResultsManager
import online.dortetor.transcriber.search.SearchSortBy
import online.dortetor.transcriber.search.SearchState
import online.dortetor.transcriber.search.SimpleSearchHistoryManager
import online.dortetor.transcriber.search.SortOrder
import online.dortetor.transcriber.ui.search.SearchFilter
import online.dortetor.transcriber.ui.search.SearchSuggestion
import timber.log.Timber

/**
 * ViewModel for search functionality.
 * Manages search state, handles user interactions, and coordinates with search engine.
 */
class SearchViewModel(
    private val searchEngine: NoteSearchEngine,
    private val searchHistoryManager: SimpleSearchHistoryManager,
    private val searchResultsManager: SearchResultsManager,
    private val noteRepository: NoteRepository,
    private val analyticsManager: AnalyticsManager
) : ViewModel() {
    
    /**
     * Current search state.
     */
    val searchState: StateFlow<SearchState> = searchResultsManager.searchState
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = SearchState()
        )
    
    /**
     * Current search results with note details.
     */
        val searchResults: StateFlow<List<NoteWithSearchResult>> = searchResultsManager.searchResultsWithNotes
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )
    
    // Search suggestions from history/recent searches
    private val _searchSuggestions = MutableStateFlow<List<SearchSuggestion>>(emptyList())
    val searchSuggestions: StateFlow<List<SearchSuggestion>> = _searchSuggestions.asStateFlow()
    
    // The single active suggestion collector; replaced when a newer one starts
    private var suggestionsJob: Job? = null
    
    init {
        // Initialize with recent search suggestions
        suggestionsJob = viewModelScope.launch {
            // This collector runs until a newer one replaces it, viewModelScope is cancelled or the flow completes.
            searchHistoryManager.getRecentSearchSuggestions().collect { suggestions ->
                _searchSuggestions.value = suggestions
            }
        }
    }
    
    /**
     * Updates the search query and triggers search.
     * 
     * @param query New search query
     */
    fun updateSearchQuery(query: String) {
        searchResultsManager.updateSearchQuery(query)
        
        // Filter suggestions based on current query using SearchHistoryManager
        suggestionsJob?.cancel()
        suggestionsJob = viewModelScope.launch {
            // Suggestions here are narrowed by the typed query. The query is handed to the results
            // manager first, without waiting on this.
            searchHistoryManager.getRecentSearchSuggestions(query).collect { suggestions ->
                _searchSuggestions.value = suggestions
            }
        }
    }
    
    /**
     * Updates the selected search filter.
     * 
     * @param filter New search filter
     */
    fun updateSearchFilter(filter: SearchFilter) {
        searchResultsManager.updateSearchFilter(filter)
    }
    
    /**
     * Updates the confidence filter.
     * 
     * @param minConfidence Minimum confidence threshold
     */
    fun updateConfidenceFilter(minConfidence: Float?) {
        searchResultsManager.updateConfidenceFilter(minConfidence)
    }
    
    /**
     * Updates the date range filter.
     * 
     * @param startDate Start date for filtering (timestamp)
     * @param endDate End date for filtering (timestamp)
     */
    fun updateDateRangeFilter(startDate: Long?, endDate: Long?) {
        searchResultsManager.updateDateRangeFilter(startDate, endDate)
    }
    
    /**
     * Updates the sort configuration.
     * 
     * @param sortBy Field to sort by
     * @param sortOrder Sort direction
     */
    fun updateSorting(sortBy: SearchSortBy, sortOrder: SortOrder) {
        searchResultsManager.updateSorting(sortBy, sortOrder)
    }
    
    /**
     * Toggles fuzzy search on/off.
     */
    fun toggleFuzzySearch() {
        searchResultsManager.toggleFuzzySearch()
    }
    
    /**
     * Selects a search suggestion and performs the search.
     * 
     * @param suggestion Selected suggestion
     */
    fun selectSearchSuggestion(suggestion: String) {
        // A chosen suggestion goes through the full search path, so it is also re-added to history
        // and logged to analytics.
        performSearch(suggestion)
    }
    
    /**
     * Performs a search for the given query, records it in history and logs analytics.
     */
    fun performSearch(query: String) {
        // History is recorded before the query is applied. Only the analytics block is inside the
        // try.
        viewModelScope.launch {
            // Add to search history
            searchHistoryManager.addSearchQuery(query)
            
            // Track search start time for analytics
            val startTime = System.currentTimeMillis()
            
            searchResultsManager.updateSearchQuery(query)
            // The debounce skips a query already searched and its loading mark would stay, so the
            // query is searched directly, as SearchResultsManager asks for a re-run.
            searchResultsManager.retryLastSearch()
            
            // Track search analytics after results load
            try {
                // Duration runs from just before the query is applied to the moment the current
                // results value is read, so it covers only that span.
                val resultsCount = searchResults.first().size
                val duration = System.currentTimeMillis() - startTime
                val state = searchState.value
                
                // Determine filters used
                val filtersUsed = mutableListOf<String>()
                // Each active filter adds one tag. For example, filter ALL, minConfidence 0.8 and
                // only a start date give ["confidence", "date"], so hadFilters is true.
                if (state.selectedFilter != SearchFilter.ALL) filtersUsed.add("type")
                if (state.minConfidence != null) filtersUsed.add("confidence")
                if (state.dateRangeStart != null || state.dateRangeEnd != null) filtersUsed.add("date")
                
                // An empty tag list is sent as null rather than as an empty list.
                analyticsManager.logNoteSearchPerformed(
                    queryLength = query.length,
                    resultsCount = resultsCount,
                    searchDurationMs = duration,
                    hadFilters = filtersUsed.isNotEmpty(),
                    filterTypes = if (filtersUsed.isEmpty()) null else filtersUsed
                )
            } catch (e: Exception) {
                // Analytics failures are logged and swallowed so they never cancel or surface from
                // the search itself.
                Timber.w(e, "Failed to log search analytics")
            }
        }
    }
    
    /**
     * Retries the last search operation.
     */
    fun retryLastSearch() {
        searchResultsManager.retryLastSearch()
    }
    
    /**
     * Clears the current search and reloads recent suggestions.
     */
    fun clearSearch() {
        searchResultsManager.clearSearch()
        // Emptied at once so old suggestions are not shown before the history flow emits again.
        _searchSuggestions.value = emptyList()
        suggestionsJob?.cancel()
        suggestionsJob = viewModelScope.launch {
            searchHistoryManager.getRecentSearchSuggestions().collect { suggestions ->
                _searchSuggestions.value = suggestions
            }
        }
    }
    
    /**
     * Clears search suggestions history.
     */
    fun clearSearchHistory() {
        viewModelScope.launch {
            searchHistoryManager.clearSearchHistory()
            // Emptied only after the history deletion has returned.
            _searchSuggestions.value = emptyList()
        }
    }
    
    /**
     * Deletes a note.
     * 
     * @param note Note to delete
     */
    fun deleteNote(note: Note) {
        viewModelScope.launch {
            try {
                Timber.d("Note delete requested: ${note.id}")
                
                // Failures can arrive two ways: as a failed Result, handled by onFailure, or as a
                // thrown exception, caught below. Both are only logged.
                val result = noteRepository.deleteNote(note)
                result.onSuccess {
                    Timber.d("Note successfully deleted: ${note.id}")
                }.onFailure { error ->
                    Timber.e(error, "Failed to delete note: ${note.id}")
                }
            } catch (e: Exception) {
                Timber.e(e, "Error deleting note: ${note.id}")
            }
        }
    }
    
    /**
     * Deletes a search suggestion from history.
     * 
     * @param suggestion Search suggestion to delete
     */
    fun deleteSearchSuggestion(suggestion: SearchSuggestion) {
        viewModelScope.launch {
            // Remove specific suggestion from history using SearchHistoryManager
            searchHistoryManager.removeSearchQuery(suggestion.query)
        }
    }
    
    /**
     * viewModelScope is cancelled when the ViewModel is cleared, which stops the suggestion
     * collectors. The engine and results manager are released here.
     */
    override fun onCleared() {
        super.onCleared()
        searchEngine.cleanup()
        searchResultsManager.cleanup()
    }
}

/*
 * Builds SearchViewModel for ViewModelProvider, handing it the search engine, history and results
 * managers, note repository and analytics manager held since construction; any other requested
 * class is rejected.
 */
package online.dortetor.transcriber.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import online.dortetor.transcriber.analytics.AnalyticsManager
import online.dortetor.transcriber.data.repository.NoteRepository
import online.dortetor.transcriber.search.NoteSearchEngine
import online.dortetor.transcriber.search.SearchResultsManager
import online.dortetor.transcriber.search.SimpleSearchHistoryManager

class SearchViewModelFactory(
    private val searchEngine: NoteSearchEngine,
    private val searchHistoryManager: SimpleSearchHistoryManager,
    private val searchResultsManager: SearchResultsManager,
    private val noteRepository: NoteRepository,
    private val analyticsManager: AnalyticsManager
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts requests for a supertype of SearchViewModel, such as
        // ViewModel itself, which is what makes the cast to T sound.
        if (modelClass.isAssignableFrom(SearchViewModel::class.java)) {
            return SearchViewModel(
                searchEngine,
                searchHistoryManager,
                searchResultsManager,
                noteRepository,
                analyticsManager
            ) as T
        }
        // Reached for any class SearchViewModel cannot be assigned to, so a mismatched request
        // fails at once.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}

/*
 * Keeps recent search queries as a string set in a preferences DataStore and turns them into
 * recent-search suggestions. addSearchQuery and removeSearchQuery each rewrite the whole set
 * inside one edit transaction, and clearSearchHistory drops the key. getRecentSearchSuggestions
 * maps every emission of the stored preferences, so collectors see changes made by the write
 * methods.
 */
package online.dortetor.transcriber.search

import android.content.Context

import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.core.edit

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

import online.dortetor.transcriber.ui.search.SearchSuggestion

import timber.log.Timber

/**
 * Simple search history manager without DI dependencies
 */
class SimpleSearchHistoryManager(
    private val context: Context,
    private val maxHistorySize: Int = 20
) {

    private val searchHistoryKey = stringSetPreferencesKey("search_history")

    /**
     * Add a search query to history
     */
    suspend fun addSearchQuery(query: String) {
        // Length is checked before trimming, so " a" passes and is stored as "a".
        if (query.isBlank() || query.length < 2) return

        context.searchHistoryDataStore.edit { preferences ->
            try {
                val currentHistory = preferences[searchHistoryKey] ?: emptySet()
                // An existing query stays where it is rather than moving to the end. takeLast
                // keeps the last maxHistorySize entries in the set's iteration order, so with the
                // default of 20 and 21 entries the first one is dropped.
                val newHistory = (currentHistory + query.trim())
                    .toList()
                    .takeLast(maxHistorySize)
                    .toSet()
                preferences[searchHistoryKey] = newHistory
            } catch (e: Exception) {
                Timber.e(e, "Error adding search query to history: $query")
            }
        }
    }

    /**
     * Clear search history
     */
    suspend fun clearSearchHistory() {
        context.searchHistoryDataStore.edit { preferences ->
            preferences.remove(searchHistoryKey)
        }
        Timber.d("Search history cleared")
    }

    /**
     * Get recent search suggestions
     */
    fun getRecentSearchSuggestions(currentQuery: String = ""): Flow<List<SearchSuggestion>> {
        return context.searchHistoryDataStore.data.map { preferences ->
            try {
                val history = preferences[searchHistoryKey] ?: emptySet()

                // A blank currentQuery lets every entry through. Otherwise only case-insensitive
                // substring matches are kept, minus the query itself: "rec" keeps "Record" but
                // drops "REC". At most the last 10 are returned, each stamped with the emission
                // time rather than the time the query was saved.
                history
                    .filter { query ->
                        if (currentQuery.isBlank()) true
                        else query.contains(currentQuery, ignoreCase = true) &&
                                !query.equals(currentQuery, ignoreCase = true)
                    }
                    .takeLast(10)
                    .map { query ->
                        SearchSuggestion(
                            query,
                            online.dortetor.transcriber.ui.search.SuggestionType.RECENT,
                            1,
                            System.currentTimeMillis()
                        )
                    }
            } catch (e: Exception) {
                Timber.e(e, "Error loading search suggestions")
                emptyList()
            }
        }
    }

    /**
     * Remove specific search query
     */
    suspend fun removeSearchQuery(query: String) {
        context.searchHistoryDataStore.edit { preferences ->
            try {
                val currentHistory = preferences[searchHistoryKey] ?: emptySet()
                // Removal ignores case, so removing "Hello" also drops "hello", even though adding
                // keeps case variants as separate entries.
                val newHistory = currentHistory
                    .filter { !it.equals(query, ignoreCase = true) }
                    .toSet()
                preferences[searchHistoryKey] = newHistory
            } catch (e: Exception) {
                Timber.e(e, "Error removing search query from history: $query")
            }
        }
    }
}

/*
 * Builds and ranks search suggestions. The two factory methods stamp recent and popular entries
 * with the current time. generateSuggestedTerms mines note text for longer words containing the
 * query, and sortSuggestions orders any mix by type, then frequency, then recency. The methods
 * share no state.
 */
package online.dortetor.transcriber.ui.search

/**
 * Utility functions for search suggestions.
 */
object SearchSuggestionUtils {
    
    /**
     * Creates a popular search suggestion with frequency.
     */
    fun createPopularSuggestion(query: String, frequency: Int): SearchSuggestion {
        return SearchSuggestion(query, SuggestionType.POPULAR, frequency, System.currentTimeMillis())
    }
    
    /**
     * Creates a recent search suggestion.
     */
    fun createRecentSuggestion(query: String): SearchSuggestion {
        // Recent entries start with frequency 1.
        return SearchSuggestion(query, SuggestionType.RECENT, 1, System.currentTimeMillis())
    }
    
    /**
     * Generates suggested search terms based on existing notes.
     */
    fun generateSuggestedTerms(currentQuery: String, existingNotes: List<String>): List<SearchSuggestion> {
        // Blank or whitespace-only queries return an empty list before any note text is scanned.
        if (currentQuery.isBlank()) return emptyList()
        
        val suggestions = mutableListOf<SearchSuggestion>()
        
        // Basic suggestions based on partial matches in note content
        val currentLower = currentQuery.lowercase()
        // Splits on single spaces only, so punctuation and newlines stay attached to words and
        // count as part of them.
        val allWords = existingNotes.flatMap { it.split(" ") }
        
        // Keeps words longer than 3 characters that contain the query case-insensitively but are
        // not equal to it. It counts each lowercase form and keeps the top 3 by count. For
        // example, query "rec" over "Record record records" gives record→2 and records→1.
        val wordFrequency = allWords
            .filter { word -> 
                word.length > 3 && 
                word.lowercase().contains(currentLower) && 
                word.lowercase() != currentLower 
            }
            .groupBy { it.lowercase() }
            .map { (word, occurrences) -> word to occurrences.size }
            .sortedByDescending { it.second }
            .take(3)
        
        // Each suggestion uses the lowercased word, and lastUsed defaults to the current time.
        wordFrequency.forEach { (word, frequency) ->
            suggestions.add(
                SearchSuggestion(
                    query = word,
                    type = SuggestionType.SUGGESTED,
                    frequency = frequency
                )
            )
        }
        
        return suggestions
    }
    
    /**
     * Sorts suggestions by type priority and then by frequency/recency.
     */
    fun sortSuggestions(suggestions: List<SearchSuggestion>): List<SearchSuggestion> {
        // Type rank dominates, so a RECENT entry with frequency 1 outranks a POPULAR one with
        // frequency 50. Ties fall to higher frequency, then newer lastUsed.
        return suggestions.sortedWith(
            compareByDescending<SearchSuggestion> { suggestion ->
                when (suggestion.type) {
                    // Highest rank, so recent queries list first.
                    SuggestionType.RECENT -> 3
                    SuggestionType.POPULAR -> 2
                    // Lowest rank, so terms mined from notes list last.
                    SuggestionType.SUGGESTED -> 1
                }
            }.thenByDescending { it.frequency }
             .thenByDescending { it.lastUsed }
        )
    }
}

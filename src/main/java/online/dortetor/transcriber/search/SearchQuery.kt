/*
 * Holds a search request: the raw text, the lowercased terms derived from it, optional filters,
 * sorting and a result cap. `create` builds one from user text and fills only the terms, filter
 * and fuzzy tolerance, so every other field keeps its default.
 */
package online.dortetor.transcriber.search

import online.dortetor.transcriber.ui.search.SearchFilter

/**
 * Advanced search query with normalization and preprocessing
 */
data class SearchQuery(
    val rawQuery: String,
    val processedTerms: List<String> = emptyList(),
    val filter: SearchFilter = SearchFilter.ALL,
    val minConfidenceScore: Float? = null,
    val startDate: Long? = null,
    val endDate: Long? = null,
    val languageFilter: String? = null,
    val fuzzyTolerance: Int = 0,
    val sortBy: SearchSortBy = SearchSortBy.RELEVANCE,
    val sortOrder: SortOrder = SortOrder.DESCENDING,
    val maxResults: Int = 100
) {
    companion object {
        /**
         * Create a SearchQuery with automatic preprocessing
         */
        fun create(
            query: String,
            filter: SearchFilter = SearchFilter.ALL,
            fuzzyEnabled: Boolean = false
        ): SearchQuery {
            val processedTerms = preprocessQuery(query)
            return SearchQuery(
                rawQuery = query.trim(),
                processedTerms = processedTerms,
                filter = filter,
                fuzzyTolerance = if (fuzzyEnabled) 1 else 0
            )
        }
        
        /**
         * Splits the trimmed text on runs of whitespace, lowercases each token, then drops
         * one-character tokens and repeats; e.g. "  Go to the Store store " gives [go, to, the,
         * store], and blank input gives an empty list.
         */
        private fun preprocessQuery(query: String): List<String> {
            return query.trim()
                .split("\\s+".toRegex())
                .map { it.lowercase() }
                .filter { it.length > 1 }
                .distinct()
        }
    }
    
    /**
     * Validates the search query
     */
    fun isValid(): Boolean {
        // Checks only the raw text, so a query such as "a b" counts as valid even though its term
        // list is empty.
        return rawQuery.isNotBlank()
    }
    
    /**
     * Checks if the query has confidence score filtering
     */
    val hasConfidenceFilter: Boolean
        get() = minConfidenceScore != null
    
    /**
     * Checks if the query has date range filtering
     */
    val hasDateFilter: Boolean
        get() = startDate != null && endDate != null
}

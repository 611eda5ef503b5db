package online.dortetor.transcriber.search

import online.dortetor.transcriber.ui.search.SearchFilter

/**
 * Состояние поиска
 */
data class SearchState(
    val isLoading: Boolean = false,
    val currentQuery: String = "",
    val resultCount: Int = 0,
    val error: String? = null,
    val selectedFilter: SearchFilter = SearchFilter.ALL,
    val minConfidence: Float? = null,
    val dateRangeStart: Long? = null,
    val dateRangeEnd: Long? = null,
    val sortBy: SearchSortBy = SearchSortBy.RELEVANCE,
    val sortOrder: SortOrder = SortOrder.DESCENDING,
    val fuzzySearchEnabled: Boolean = false,
    val lastSearchTime: Long = 0
)

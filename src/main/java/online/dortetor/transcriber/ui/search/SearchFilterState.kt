/*
 * Bundles the chosen scope, ALL by default, with optional date, confidence, language and tag
 * filters, each defaulting to null.
 */
package online.dortetor.transcriber.ui.search

data class SearchFilterState(
    val selectedFilter: SearchFilter = SearchFilter.ALL,
    val dateRangeFilter: DateRangeFilter? = null,
    val confidenceFilter: ConfidenceFilter? = null,
    val languageFilter: String? = null,
    val tagFilter: TagFilter? = null
)

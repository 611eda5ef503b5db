package online.dortetor.transcriber.search

import online.dortetor.transcriber.ui.search.SearchFilter

/**
 * timestamp defaults to wall-clock milliseconds when this object is built.
 */
data class SearchAnalytics(
    val query: String,
    val resultsCount: Int,
    val searchDurationMs: Long,
    val filterUsed: SearchFilter,
    val timestamp: Long = System.currentTimeMillis()
)

package online.dortetor.transcriber.search

/**
 * Tracks search performance metrics
 */
data class SearchPerformanceMetrics(
    val query: String,
    val resultCount: Int,
    val searchTimeMs: Long,
    val timestamp: Long,
    val isSlowSearch: Boolean
)

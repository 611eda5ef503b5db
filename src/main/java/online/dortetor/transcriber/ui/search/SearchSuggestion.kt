package online.dortetor.transcriber.ui.search

/**
 * A single search suggestion with its type, usage count and last use time.
 */
data class SearchSuggestion(
    val query: String,
    val type: SuggestionType,
    val frequency: Int = 0,
    val lastUsed: Long = System.currentTimeMillis()
)

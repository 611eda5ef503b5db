package online.dortetor.transcriber.search

/**
 * Search result with relevance scoring and highlighted snippets
 */
data class SearchResult(
    val noteId: String,
    val relevanceScore: Float,
    val matchingFields: List<MatchingField>,
    val highlightedSnippets: List<TextSnippet>
)

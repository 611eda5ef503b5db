/*
 * Holds text with its match ranges, snippets, relevance score and match count.
 */
package online.dortetor.transcriber.search

data class HighlightResult(
    val originalText: String,
    val matches: List<Pair<Int, Int>>,
    val snippets: List<TextSnippet>,
    val relevanceScore: Float,
    val totalMatches: Int
)

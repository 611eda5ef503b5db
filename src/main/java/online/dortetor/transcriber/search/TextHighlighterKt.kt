@file:JvmName("TextHighlighterKt")

package online.dortetor.transcriber.search

/**
 * Extension functions for easier text highlighting
 */

/**
 * Extension function to calculate search relevance score for a specific piece of text
 */
fun String.calculateSearchRelevance(
    searchTerms: List<String>, 
    caseSensitive: Boolean = false
): Float {
    // TextHighlighter holds no state, so a fresh instance per call gives the same result as a
    // shared one.
    val highlighter = TextHighlighter()
    return highlighter.calculateRelevanceScore(this, searchTerms, caseSensitive)
}

/**
 * Extension function to extract search snippets from text
 */
fun String.extractSearchSnippets(
    searchTerms: List<String>,
    maxSnippets: Int = 3,
    caseSensitive: Boolean = false
): List<TextSnippet> {
    val highlighter = TextHighlighter()
    // Snippet length and context fall back to the class defaults of 200 and 50.
    return highlighter.extractSnippets(this, searchTerms, maxSnippets, caseSensitive = caseSensitive)
}

/**
 * Extension function to get match positions in text
 */
fun String.highlightSearchTerms(
    searchTerms: List<String>,
    caseSensitive: Boolean = false
): List<Pair<Int, Int>> {
    val highlighter = TextHighlighter()
    // Returns merged start and end ranges with exclusive ends and no styling; whole-word matching
    // stays off.
    return highlighter.findMatches(this, searchTerms, caseSensitive)
}

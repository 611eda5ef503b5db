package online.dortetor.transcriber.search

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle

/**
 * Text highlighter for search results
 * 
 * This class provides functionality to:
 * - Highlight search terms in text
 * - Generate search result snippets
 * - Calculate relevance scores
 * - Handle multiple search terms
 */
class TextHighlighter {
    
    /**
     * Snippets take up to 50 characters of context on each side of a match.
     */
    companion object {
        private const val DEFAULT_CONTEXT_CHARS = 50
        private const val DEFAULT_SNIPPET_LENGTH = 200
    }
    
    /**
     * Highlights search terms in text and returns annotated string
     */
    @Composable
    fun highlightText(
        text: String,
        searchTerms: List<String>,
        backgroundColor: Color = MaterialTheme.colorScheme.primaryContainer,
        textColor: Color = MaterialTheme.colorScheme.onPrimaryContainer,
        caseSensitive: Boolean = false,
        wholeWordsOnly: Boolean = false
    ): AnnotatedString {
        // Blank text is returned as is and unstyled, even if it holds spaces.
        if (searchTerms.isEmpty() || text.isBlank()) {
            return buildAnnotatedString { append(text) }
        }
        
        // Ranges come back sorted, merged and non-overlapping, with exclusive ends, so each
        // character is appended exactly once below.
        val matches = findMatches(text, searchTerms, caseSensitive, wholeWordsOnly)
        
        return buildAnnotatedString {
            var lastEnd = 0
            
            matches.sortedBy { it.first }.forEach { (start, end) ->
                // Add text before match
                if (start > lastEnd) {
                    append(text.substring(lastEnd, start))
                }
                
                // Add highlighted match
                withStyle(
                    SpanStyle(
                        color = textColor,
                        fontWeight = FontWeight.Bold,
                        background = backgroundColor
                    )
                ) {
                    append(text.substring(start, end))
                }
                
                lastEnd = end
            }
            
            // Add remaining text
            if (lastEnd < text.length) {
                append(text.substring(lastEnd))
            }
        }
    }
    
    /**
     * Finds all matches of search terms in text
     */
    fun findMatches(
        text: String,
        searchTerms: List<String>,
        caseSensitive: Boolean = false,
        wholeWordsOnly: Boolean = false
    ): List<Pair<Int, Int>> {
        val matches = mutableListOf<Pair<Int, Int>>()
        // The whole text is lowercased once, character by character, so the returned indices are
        // also positions in the original text.
        val searchText = if (caseSensitive) text else lowercaseChars(text)
        
        // An empty term would match at every index with zero length, so startIndex would never
        // advance; blank terms are dropped before the loop.
        searchTerms.filter { it.isNotBlank() }.forEach { term ->
            val searchTerm = if (caseSensitive) term else lowercaseChars(term)
            var startIndex = 0
            
            while (startIndex < searchText.length) {
                val matchIndex = searchText.indexOf(searchTerm, startIndex)
                if (matchIndex == -1) break
                
                val endIndex = matchIndex + searchTerm.length
                // Continuing from the end gives non-overlapping hits per term: "aa" in "aaaa"
                // yields 0..2 and 2..4, not 1..3.
                startIndex = endIndex
                
                if (wholeWordsOnly) {
                    // Any character that is not a letter or digit, such as a space, punctuation or
                    // an underscore, counts as a word boundary.
                    val isStartBoundary = matchIndex == 0 || 
                        !searchText[matchIndex - 1].isLetterOrDigit()
                    val isEndBoundary = endIndex == searchText.length || 
                        !searchText[endIndex].isLetterOrDigit()
                    
                    if (!isStartBoundary || !isEndBoundary) {
                        // Not a whole word, retry from the next character
                        startIndex = matchIndex + 1
                        continue
                    }
                }
                
                matches.add(matchIndex to endIndex)
            }
        }
        
        // Merge overlapping matches
        return mergeOverlappingMatches(matches)
    }
    
    private fun lowercaseChars(value: String): String =
        buildString { value.forEach { append(it.lowercaseChar()) } }
    
    /**
     * Merges overlapping match ranges
     */
    private fun mergeOverlappingMatches(matches: List<Pair<Int, Int>>): List<Pair<Int, Int>> {
        if (matches.isEmpty()) return emptyList()
        
        val sortedMatches = matches.sortedBy { it.first }
        val merged = mutableListOf<Pair<Int, Int>>()
        
        // This cannot fail, because the empty case returned above.
        var currentMatch = sortedMatches.first()
        
        for (i in 1 until sortedMatches.size) {
            val nextMatch = sortedMatches[i]
            
            // Ends are exclusive, so touching ranges join: (0,3) and (3,6) become (0,6), while
            // (0,3) and (4,6) stay apart.
            if (nextMatch.first <= currentMatch.second) {
                // Overlapping or adjacent, merge them
                currentMatch = currentMatch.first to maxOf(currentMatch.second, nextMatch.second)
            } else {
                // Non-overlapping, add current and move to next
                merged.add(currentMatch)
                currentMatch = nextMatch
            }
        }
        
        merged.add(currentMatch)
        return merged
    }
    
    /**
     * Extracts search result snippets with context
     */
    fun extractSnippets(
        text: String,
        searchTerms: List<String>,
        maxSnippets: Int = 3,
        snippetLength: Int = DEFAULT_SNIPPET_LENGTH,
        contextChars: Int = DEFAULT_CONTEXT_CHARS,
        caseSensitive: Boolean = false
    ): List<TextSnippet> {
        if (searchTerms.isEmpty() || text.isBlank()) return emptyList()
        
        // Whole-word matching is not passed here, so snippets use plain substring hits, and only
        // the first maxSnippets hits in text order are kept.
        val matches = findMatches(text, searchTerms, caseSensitive)
            .sortedBy { it.first }
            .take(maxSnippets)
        
        // Snippets around nearby matches can overlap and are not combined.
        return matches.map { (matchStart, matchEnd) ->
            val snippetStart = maxOf(0, matchStart - contextChars)
            val snippetEnd = minOf(text.length, matchEnd + contextChars)
            
            // A match at 120..125 with 50 context characters gives a snippet spanning 70..175,
            // with the match at 50 until 55 relative to the snippet.
            TextSnippet(
                text = text.substring(snippetStart, snippetEnd),
                startIndex = snippetStart,
                endIndex = snippetEnd,
                fieldType = SearchFieldType.TRANSCRIBED_TEXT,
                matchPositions = listOf((matchStart - snippetStart) until (matchEnd - snippetStart))
            )
        }
    }
    
    /**
     * Calculates relevance score for text based on search terms
     */
    fun calculateRelevanceScore(
        text: String,
        searchTerms: List<String>,
        caseSensitive: Boolean = false
    ): Float {
        if (searchTerms.isEmpty() || text.isBlank()) return 0f
        
        val matches = findMatches(text, searchTerms, caseSensitive)
        // Text without any match is not relevant; the length factor alone would score it.
        if (matches.isEmpty()) return 0f
        
        // Factors that contribute to relevance:
        // 1. Number of matches
        // 2. Text length (shorter text with matches is more relevant)
        // 3. Proportion of terms matched
        
        val matchCount = matches.size
        val textLength = text.length
        // Coverage counts plain substring presence per term, apart from the merged ranges above,
        // and duplicate terms each count.
        val matchedTermsCount = searchTerms.count { term ->
            val searchText = if (caseSensitive) text else lowercaseChars(text)
            val searchTerm = if (caseSensitive) term else lowercaseChars(term)
            searchText.contains(searchTerm)
        }
        
        val termsCoverage = matchedTermsCount.toFloat() / searchTerms.size
        // The text is never empty here, so there is no division by zero; 2 matches in 500
        // characters give 4.
        val matchDensity = matchCount.toFloat() / textLength * 1000 // matches per 1000 chars
        // 0 characters give 1, 1000 give 0.5 and 3000 give 0.25.
        val lengthPenalty = 1f / (1f + textLength / 1000f) // prefer shorter texts
        
        // Combine factors
        val score = (termsCoverage * 0.5f + matchDensity * 0.3f + lengthPenalty * 0.2f)
        
        // The density part alone passes 1 above about 3.3 matches per 1000 characters, so dense
        // texts saturate at 1. One of two terms, with one match in 5000 characters, gives 0.25 +
        // 0.06 + 0.033, about 0.34.
        return score.coerceIn(0f, 1f)
    }
    
    /**
     * Highlights multiple fields at once and returns highlighted versions
     */
    fun highlightInMultipleFields(
        fields: Map<String, String>,
        searchTerms: List<String>,
        caseSensitive: Boolean = false
    ): Map<String, HighlightResult> {
        // Keys are kept, and each field is scanned three times: once each for matches, snippets
        // and score.
        return fields.mapValues { (_, text) ->
            val matches = findMatches(text, searchTerms, caseSensitive)
            val snippets = extractSnippets(text, searchTerms, caseSensitive = caseSensitive)
            val relevanceScore = calculateRelevanceScore(text, searchTerms, caseSensitive)
            
            HighlightResult(
                originalText = text,
                matches = matches,
                snippets = snippets,
                relevanceScore = relevanceScore,
                totalMatches = matches.size
            )
        }
    }
}

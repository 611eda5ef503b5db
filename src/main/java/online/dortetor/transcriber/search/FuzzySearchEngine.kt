/*
 * Finds, scores and suggests search terms that match note text within a small number of character
 * edits. A Levenshtein edit distance drives relevance scoring, match finding, snippet extraction
 * and suggestions. Relevance scoring averages each field's best-match similarity, weighted by
 * field type. Match finding records each word that passes both the tolerance and the similarity
 * threshold, with its offsets in the text. Snippet extraction cuts context windows around those
 * matches. A separate Soundex encoding backs the phonetic comparison, and the class keeps no
 * mutable state, so its methods can be called in any order.
 */
package online.dortetor.transcriber.search

import kotlin.math.min
import online.dortetor.transcriber.data.entity.Note

/**
 * FuzzySearchEngine implements fuzzy search functionality with typo tolerance
 * and contextual relevance scoring
 */
class FuzzySearchEngine {
    
    companion object {
        /**
         * Minimum similarity a word must reach in findFuzzyMatches, checked on top of the
         * edit-distance tolerance.
         */
        private const val DEFAULT_THRESHOLD = 0.7f
        private const val MAX_DISTANCE = 3
    }
    
    /**
     * Calculates fuzzy relevance score for a note
     */
    fun calculateFuzzyRelevance(note: Note, searchQuery: SearchQuery): Float {
        // With no terms, the per-field average would divide by zero, so an empty query scores 0.
        if (searchQuery.processedTerms.isEmpty()) return 0f
        
        // A missing enhanced text or file name becomes an empty string, which the blank check
        // below skips.
        val fields = mapOf(
            SearchFieldType.TRANSCRIBED_TEXT to note.transcribedText,
            SearchFieldType.ENHANCED_TEXT to (note.enhancedText ?: ""),
            SearchFieldType.FILENAME to (note.audioFileName ?: ""),
            SearchFieldType.LANGUAGE to note.language
        )
        
        var totalScore = 0f
        var fieldCount = 0
        
        // Only non-blank fields count toward the average, so a note is not scored down for fields
        // it lacks.
        for ((fieldType, content) in fields) {
            if (content.isNotBlank()) {
                val fieldScore = calculateFuzzyFieldScore(content, searchQuery.processedTerms, searchQuery.fuzzyTolerance)
                val weightedScore = fieldScore * getFieldWeight(fieldType)
                totalScore += weightedScore
                fieldCount++
            }
        }
        
        // Example: a transcribed score of 0.8 × 1.0 plus an enhanced score of 0.5 × 1.2 gives 1.4
        // over two fields, so the result is 0.7.
        return if (fieldCount > 0) totalScore / fieldCount else 0f
    }
    
    /**
     * Extracts text snippets around fuzzy matches for highlighting
     */
    fun extractFuzzySnippets(
        text: String, 
        searchTerms: List<String>, 
        tolerance: Int = 1,
        maxSnippets: Int = 3,
        contextChars: Int = 50
    ): List<TextSnippet> {
        val snippets = mutableListOf<TextSnippet>()
        val matches = findFuzzyMatches(text, searchTerms, tolerance)
        
        // Matches arrive sorted by similarity, so the best matches become snippets, not the
        // earliest ones in the text.
        for (match in matches.take(maxSnippets)) {
            // Example: a match at 120..125 with contextChars 50 gives a window of 70..175, clamped
            // to the text bounds.
            val start = maxOf(0, match.startPosition - contextChars)
            val end = minOf(text.length, match.endPosition + contextChars)
            val snippetText = text.substring(start, end)
            
            snippets.add(TextSnippet(
                text = snippetText,
                startIndex = start,
                endIndex = end,
                fieldType = SearchFieldType.TRANSCRIBED_TEXT,
                matchPositions = listOf((match.startPosition - start) until (match.endPosition - start))
            ))
        }
        
        return snippets
    }
    
    /**
     * Finds fuzzy matches in text using Levenshtein distance
     */
    fun findFuzzyMatches(text: String, searchTerms: List<String>, tolerance: Int = 1): List<FuzzyMatch> {
        val matches = mutableListOf<FuzzyMatch>()
        val words = text.split("\\s+".toRegex())
        var currentPosition = 0
        
        for (word in words) {
            // Searching from the end of the previous word makes a repeated word map to its next
            // occurrence rather than always to the first one.
            val wordStart = text.indexOf(word, currentPosition)
            val wordEnd = wordStart + word.length
            
            // A word can match several terms, and then it yields one FuzzyMatch per term.
            for (term in searchTerms) {
                val distance = levenshteinDistance(term.lowercase(), word.lowercase())
                if (distance <= tolerance) {
                    val similarity = 1f - (distance.toFloat() / maxOf(term.length, word.length))
                    // Example: "hello" against "helo" has distance 1 and similarity 1 − 1/5 = 0.8,
                    // so it is kept; a 3-letter word at distance 1 scores about 0.67 and is
                    // dropped.
                    if (similarity >= DEFAULT_THRESHOLD) {
                        matches.add(FuzzyMatch(
                            originalTerm = term,
                            matchedText = word,
                            startPosition = wordStart,
                            endPosition = wordEnd,
                            distance = distance,
                            similarity = similarity
                        ))
                    }
                }
            }
            
            currentPosition = wordEnd
        }
        
        // The sort is stable, so matches with equal similarity stay in text order.
        return matches.sortedByDescending { it.similarity }
    }
    
    /**
     * Generates query suggestions based on fuzzy matching
     */
    fun generateSuggestions(
        query: String, 
        availableTerms: List<String>,
        maxSuggestions: Int = 5,
        maxDistance: Int = 2
    ): List<FuzzySuggestion> {
        // Queries shorter than three characters return no suggestions.
        if (query.length < 3) return emptyList()
        
        val suggestions = mutableListOf<FuzzySuggestion>()
        
        for (term in availableTerms) {
            val distance = levenshteinDistance(query.lowercase(), term.lowercase())
            if (distance <= maxDistance) {
                val similarity = 1f - (distance.toFloat() / maxOf(query.length, term.length))
                // Distance 0 means the term equals the query, ignoring case.
                val type = when (distance) {
                    0 -> SuggestionType.EXACT
                    1 -> SuggestionType.CLOSE
                    else -> SuggestionType.FUZZY
                }
                
                suggestions.add(FuzzySuggestion(
                    originalQuery = query,
                    suggestedTerm = term,
                    distance = distance,
                    similarity = similarity,
                    type = type
                ))
            }
        }
        
        // Equal similarities keep their order from availableTerms, because the sort is stable.
        return suggestions
            .sortedByDescending { it.similarity }
            .take(maxSuggestions)
    }
    
    /**
     * Scores how well the search terms fuzzy-match the words of a field, in 0..1
     */
    private fun calculateFuzzyFieldScore(text: String, searchTerms: List<String>, tolerance: Int): Float {
        // Only the field text is lowercased here; the terms are compared exactly as they are
        // passed in.
        val normalizedText = text.lowercase()
        val words = normalizedText.split("\\s+".toRegex())
        
        var totalScore = 0f
        
        for (term in searchTerms) {
            val termScore = findBestFuzzyMatch(term, words, tolerance)
            totalScore += termScore
        }
        
        // This is the mean over all terms of each term's best word similarity. A term with no word
        // within tolerance adds 0, so scores of 1.0 and 0 give 0.5.
        return (totalScore / searchTerms.size).coerceIn(0f, 1f)
    }
    
    /**
     * Finds the best fuzzy match for a term in the given words
     */
    private fun findBestFuzzyMatch(term: String, words: List<String>, tolerance: Int): Float {
        var bestScore = 0f
        
        for (word in words) {
            val distance = levenshteinDistance(term, word)
            val maxLength = maxOf(term.length, word.length)
            
            // The maxLength check prevents 0/0 when both strings are empty.
            if (distance <= tolerance && maxLength > 0) {
                val similarity = 1f - (distance.toFloat() / maxLength)
                bestScore = maxOf(bestScore, similarity)
            }
        }
        
        return bestScore
    }
    
    /**
     * Gets the weight for different field types in fuzzy scoring
     */
    private fun getFieldWeight(fieldType: SearchFieldType): Float {
        // The when has no else branch, so every SearchFieldType constant needs a weight here.
        return when (fieldType) {
            SearchFieldType.ENHANCED_TEXT -> 1.2f
            SearchFieldType.TRANSCRIBED_TEXT -> 1.0f
            SearchFieldType.FILENAME -> 0.8f
            SearchFieldType.METADATA -> 0.6f
            SearchFieldType.LANGUAGE -> 0.5f
            SearchFieldType.TIMESTAMP -> 0.3f
        }
    }
    
    /**
     * Calculates Levenshtein distance between two strings
     */
    private fun levenshteinDistance(s1: String, s2: String): Int {
        val len1 = s1.length
        val len2 = s2.length
        // dp[i][j] holds the edit distance between the first i characters of s1 and the first j
        // characters of s2. It uses (len1+1)×(len2+1) ints.
        val dp = Array(len1 + 1) { IntArray(len2 + 1) }
        
        // Turning a prefix into the empty string takes one deletion per character, and the reverse
        // takes one insertion per character.
        for (i in 0..len1) {
            dp[i][0] = i
        }
        for (j in 0..len2) {
            dp[0][j] = j
        }
        
        for (i in 1..len1) {
            for (j in 1..len2) {
                if (s1[i - 1] == s2[j - 1]) {
                    dp[i][j] = dp[i - 1][j - 1]
                } else {
                    // A mismatch costs one edit plus the cheapest of deletion, insertion or
                    // substitution.
                    dp[i][j] = 1 + min(dp[i - 1][j], min(dp[i][j - 1], dp[i - 1][j - 1]))
                }
            }
        }
        
        return dp[len1][len2]
    }
    
    /**
     * Implements Soundex algorithm for phonetic matching
     */
    private fun soundex(word: String): String {
        // Example: "Robert" keeps R. O is skipped, then B→1, E is skipped, R→6 and T→3, which
        // gives "R163".
        if (word.isEmpty()) return "0000"
        
        val input = word.uppercase().replace("[^A-Z]".toRegex(), "")
        if (input.isEmpty()) return "0000"
        
        val soundexMap = mapOf(
            'B' to '1', 'F' to '1', 'P' to '1', 'V' to '1',
            'C' to '2', 'G' to '2', 'J' to '2', 'K' to '2', 
            'Q' to '2', 'S' to '2', 'X' to '2', 'Z' to '2',
            'D' to '3', 'T' to '3',
            'L' to '4',
            'M' to '5', 'N' to '5',
            'R' to '6'
        )
        
        val result = StringBuilder()
        result.append(input[0])
        
        // The first letter is kept as is, and its code seeds lastCode, so a following letter with
        // the same code is dropped.
        var lastCode = soundexMap[input[0]] ?: '0'
        
        for (i in 1 until input.length) {
            val code = soundexMap[input[i]] ?: '0'
            // Unmapped letters are never appended but reset lastCode, so the same code separated
            // by a vowel appears twice.
            if (code != '0' && code != lastCode) {
                result.append(code)
                if (result.length == 4) break
            }
            lastCode = code
        }
        
        // Short words are padded with zeros to four characters, so every code has the same length.
        while (result.length < 4) {
            result.append('0')
        }
        
        return result.toString()
    }
    
    /**
     * Checks if two terms match phonetically
     */
    fun soundexMatch(term1: String, term2: String): Boolean {
        return soundex(term1) == soundex(term2)
    }
}

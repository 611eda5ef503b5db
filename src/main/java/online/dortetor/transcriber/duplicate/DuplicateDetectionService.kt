package online.dortetor.transcriber.duplicate

import android.content.Context
import android.util.LruCache
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import online.dortetor.transcriber.data.entity.Note
import timber.log.Timber

/**
 * Comprehensive duplicate detection service that combines multiple algorithms
 * to accurately identify similar or duplicate notes using TF-IDF, fuzzy matching,
 * and semantic similarity analysis.
 */
class DuplicateDetectionService(private val context: Context) {

    companion object {
        private const val MIN_CONTENT_LENGTH = 10
        private const val HIGH_SIMILARITY_THRESHOLD = 0.85f
        private const val MODERATE_SIMILARITY_THRESHOLD = 0.7f
        private const val LOW_SIMILARITY_THRESHOLD = 0.5f

        // Performance optimizations
        private const val CACHE_SIZE = 1000
        private const val QUICK_FILTER_MIN_RATIO = 0.3f
    }

    // LRU cache for similarity calculations
    private val similarityCache = LruCache<String, Float>(CACHE_SIZE)

    // Content index for faster searching
    private var contentIndex: Map<String, List<Note>> = emptyMap()
    private var lastIndexUpdate = 0L
    private val indexValidityDuration = 5 * 60 * 1000L // 5 minutes
    private fun calculateCosineSimilarity(text1: String, text2: String): Float {
        val tokens1 = tokenizeText(text1)
        val tokens2 = tokenizeText(text2)

        val allTokens = (tokens1 + tokens2).distinct()

        // Both vectors follow the order of allTokens, so position k in each refers to the same
        // term, which the element-wise zip in the vector overload relies on.
        val tfidf1 = allTokens.map { calculateTfIdf(it, tokens1, listOf(tokens1, tokens2)) }
        val tfidf2 = allTokens.map { calculateTfIdf(it, tokens2, listOf(tokens1, tokens2)) }

        return calculateCosineSimilarity(tfidf1, tfidf2)
    }

    /**
     * Calculate cosine similarity between two vectors
     */
    private fun calculateCosineSimilarity(vector1: List<Double>, vector2: List<Double>): Float {
        val dotProduct = vector1.zip(vector2).sumOf { (a, b) -> a * b }
        val magnitude1 = sqrt(vector1.sumOf { it * it })
        val magnitude2 = sqrt(vector2.sumOf { it * it })

        // A vector is all zeros when every weight is zero, for example when a text has no tokens
        // left after filtering. The result is then 0 instead of a division by zero.
        return if (magnitude1 == 0.0 || magnitude2 == 0.0) {
            0f
        } else {
            (dotProduct / (magnitude1 * magnitude2)).toFloat()
        }
    }

    /**
     * Calculate Jaccard similarity (intersection over union)
     */
    private fun calculateJaccardSimilarity(text1: String, text2: String): Float {
        val tokens1 = tokenizeText(text1).toSet()
        val tokens2 = tokenizeText(text2).toSet()

        val intersection = tokens1.intersect(tokens2).size
        val union = tokens1.union(tokens2).size

        return if (union == 0) 0f else intersection.toFloat() / union
    }

    /**
     * Calculate Levenshtein distance-based similarity
     */
    private fun calculateLevenshteinSimilarity(text1: String, text2: String): Float {
        val normalized1 = text1.lowercase()
        val normalized2 = text2.lowercase()

        val distance = levenshteinDistance(normalized1, normalized2)
        val maxLength = max(text1.length, text2.length)

        // Example: "cat" and "cut" have distance 1 and max length 3, giving 1 - 1/3 ≈ 0.667.
        return if (maxLength == 0) 1f else 1f - (distance.toFloat() / maxLength)
    }

    /**
     * Calculate semantic similarity based on shared key phrases
     */
    private fun calculateSemanticSimilarity(text1: String, text2: String): Float {
        // Simple approach: compare important keywords and phrases
        val keywords1 = extractKeyPhrases(text1)
        val keywords2 = extractKeyPhrases(text2)

        val commonPhrases = keywords1.intersect(keywords2).size
        val totalPhrases = keywords1.union(keywords2).size

        return if (totalPhrases == 0) 0f else commonPhrases.toFloat() / totalPhrases
    }

    /**
     * Calculate combined similarity score using multiple algorithms
     */
    private suspend fun calculateSimilarity(note1: Note, note2: Note): Float {
        val content1 = (note1.enhancedText ?: note1.transcribedText).trim()
        val content2 = (note2.enhancedText ?: note2.transcribedText).trim()

        // Empty text is rejected before the exact-match test, so two empty notes score 0 rather
        // than 1.
        if (content1.isEmpty() || content2.isEmpty()) return 0f

        // Exact match check
        if (content1.equals(content2, ignoreCase = true)) return 1f

        // Use multiple similarity algorithms
        val cosineSimilarity = calculateCosineSimilarity(content1, content2)
        val jaccardSimilarity = calculateJaccardSimilarity(content1, content2)
        val levenshteinSimilarity = calculateLevenshteinSimilarity(content1, content2)
        // The weights below sum to 1.0, so the combined score stays in 0..1 whenever each metric
        // does.
        val semanticSimilarity = calculateSemanticSimilarity(content1, content2)

        // Weighted combination of different similarity metrics
        return (cosineSimilarity * 0.3f +
                jaccardSimilarity * 0.25f +
                levenshteinSimilarity * 0.25f +
                semanticSimilarity * 0.2f)
    }

    /**
     * Cached version of similarity calculation
     */
    private suspend fun calculateSimilarityWithCache(note1: Note, note2: Note): Float {
        // Scores are keyed on note ids alone, so a pair keeps its cached score even if either
        // note's text changes later. Only the key1 order is stored; the lookups try both orders,
        // so (A, B) and (B, A) share one entry.
        val key1 = "${note1.id}:${note2.id}"
        val key2 = "${note2.id}:${note1.id}"

        // Check cache first
        similarityCache.get(key1)?.let { return it }
        similarityCache.get(key2)?.let { return it }

        // Calculate similarity
        val similarity = calculateSimilarity(note1, note2)

        // Cache the result
        similarityCache.put(key1, similarity)

        return similarity
    }

    /**
     * Calculate TF-IDF score for a term in a document
     */
    private fun calculateTfIdf(term: String, document: List<String>, corpus: List<List<String>>): Double {
        // Term Frequency (TF)
        if (document.isEmpty()) return 0.0
        val tf = document.count { it == term }.toDouble() / document.size.toDouble()

        // Inverse Document Frequency (IDF)
        val documentsContainingTerm = corpus.count { it.contains(term) }
        // The corpus here is only the two texts, so idf is ln(2/1) ≈ 0.693 for a term found in one
        // text and ln(2/2) = 0 for a term found in both. The count is never zero because every
        // term comes from one of the two lists.
        val idf = ln(corpus.size.toDouble() / documentsContainingTerm.toDouble())

        return tf * idf
    }

    /**
     * Extract key phrases and important terms from text
     */
    private fun extractKeyPhrases(text: String): Set<String> {
        val phrases = mutableSetOf<String>()
        val words = tokenizeText(text)

        // Extract important single words (longer than 4 characters, not stop words)
        phrases.addAll(words.filter { it.length > 4 })

        // Extract bigrams (two-word phrases)
        for (i in 0 until words.size - 1) {
            val bigram = "${words[i]} ${words[i + 1]}"
            // Tokens are at least three letters, so a bigram is at least 7 characters and a
            // trigram at least 11. Stop words are already gone, so an n-gram can join words that
            // were not adjacent in the text.
            if (bigram.length > 6) phrases.add(bigram)
        }

        // Extract trigrams (three-word phrases)
        for (i in 0 until words.size - 2) {
            val trigram = "${words[i]} ${words[i + 1]} ${words[i + 2]}"
            if (trigram.length > 10) phrases.add(trigram)
        }

        return phrases
    }

    /**
     * Generate human-readable reasons for why notes match
     */
    private fun generateMatchReasons(note1: Note, note2: Note, similarity: Float): List<String> {
        val reasons = mutableListOf<String>()
        val content1 = (note1.enhancedText ?: note1.transcribedText).trim()
        val content2 = (note2.enhancedText ?: note2.transcribedText).trim()

        if (content1.equals(content2, ignoreCase = true)) {
            reasons.add("Identical content")
        } else if (similarity > HIGH_SIMILARITY_THRESHOLD) {
            reasons.add("Very similar content (${(similarity * 100).toInt()}% match)")
        } else {
            reasons.add("Similar content (${(similarity * 100).toInt()}% match)")
        }

        // Check length similarity
        val lengthRatio = min(content1.length, content2.length).toFloat() / max(content1.length, content2.length)
        if (lengthRatio > 0.8f) {
            reasons.add("Similar content length")
        }

        // Check common key phrases
        val phrases1 = extractKeyPhrases(content1)
        val phrases2 = extractKeyPhrases(content2)
        val commonPhrases = phrases1.intersect(phrases2)

        if (commonPhrases.isNotEmpty()) {
            val topPhrases = commonPhrases.take(3).joinToString(", ")
            reasons.add("Common key phrases: $topPhrases")
        }

        // Check timestamp proximity
        val timeDiff = abs(note1.createdAt - note2.createdAt)
        // Integer division truncates, so 1 h 59 min counts as 1 hour.
        val hoursApart = timeDiff / (1000 * 60 * 60)

        when {
            hoursApart < 2 -> reasons.add("Created within 2 hours of each other")
            hoursApart < 24 -> reasons.add("Created on the same day")
        }

        return reasons
    }

    /**
     * Check if a word is a common stop word
     */
    private fun isStopWord(word: String): Boolean {
        val stopWords = setOf(
            "the", "and", "or", "but", "in", "on", "at", "to", "for", "of", "with", "by",
            "a", "an", "is", "was", "are", "were", "be", "been", "have", "has", "had",
            "do", "does", "did", "will", "would", "could", "should", "may", "might",
            "this", "that", "these", "those", "i", "you", "he", "she", "it", "we", "they"
        )
        return word in stopWords
    }

    /**
     * Calculate Levenshtein distance between two strings
     */
    private fun levenshteinDistance(s1: String, s2: String): Int {
        val len1 = s1.length
        val len2 = s2.length
        // Only two rows of (len2 + 1) ints are kept, so time grows with the product of both note
        // lengths while memory grows with the second length only.
        var prev = IntArray(len2 + 1) { it }
        var curr = IntArray(len2 + 1)

        for (i in 1..len1) {
            curr[0] = i
            for (j in 1..len2) {
                curr[j] = if (s1[i - 1] == s2[j - 1]) {
                    prev[j - 1]
                } else {
                    1 + min(prev[j], min(curr[j - 1], prev[j - 1]))
                }
            }
            val tmp = prev
            prev = curr
            curr = tmp
        }

        return prev[len2]
    }

    /**
     * Quick pre-filtering to reduce number of notes for detailed comparison
     */
    private fun preFilterCandidates(targetNote: Note, existingNotes: List<Note>): List<Note> {
        val targetContent = (targetNote.enhancedText ?: targetNote.transcribedText).trim()
        val targetLength = targetContent.length
        val targetWords = tokenizeText(targetContent).toSet()

        return existingNotes.filter { note ->
            if (note.id == targetNote.id) return@filter false

            val content = (note.enhancedText ?: note.transcribedText).trim()
            val contentLength = content.length

            // Length filter
            val lengthRatio = min(targetLength, contentLength).toFloat() /
                    max(targetLength, contentLength)
            // Notes less than 30% of the other's length are dropped before any tokenizing.
            // Example: 100 vs 25 characters gives 0.25.
            if (lengthRatio < QUICK_FILTER_MIN_RATIO) return@filter false

            // Quick word overlap filter
            val contentWords = tokenizeText(content).toSet()
            val commonWords = targetWords.intersect(contentWords).size
            val totalWords = targetWords.union(contentWords).size

            val overlapRatio = if (totalWords == 0) 0f else commonWords.toFloat() / totalWords
            // A candidate passes if it has more than 20% word overlap or more than 80% length
            // ratio. Only one of the two is needed.
            overlapRatio > 0.2f || lengthRatio > 0.8f // Keep if good length match or word overlap
        }
    }

    /**
     * Tokenize and clean text for analysis
     */
    private fun tokenizeText(text: String): List<String> {
        // Lowercasing comes first, then anything outside ASCII letters becomes a separator, so
        // digits split words and accented letters break a word apart. Tokens of two letters or
        // fewer and stop words are dropped.
        return text.lowercase()
            .replace(Regex("[^a-zA-Z\\s]"), " ") // Remove punctuation and numbers
            .split(Regex("\\s+"))
            .filter { it.length > 2 && !isStopWord(it) }
    }

    /**
     * Update the content index for faster searching
     */
    private fun updateContentIndex(notes: List<Note>) {
        val now = System.currentTimeMillis()

        // The index is rebuilt at most once every five minutes unless it is empty. The notes
        // passed in during that window are ignored.
        if (now - lastIndexUpdate < indexValidityDuration && contentIndex.isNotEmpty()) {
            return // Index is still valid
        }

        val eligibleNotes = notes.filter {
            it.transcribedText.length >= MIN_CONTENT_LENGTH
        }

        val index = mutableMapOf<String, MutableList<Note>>()

        eligibleNotes.forEach { note ->
            val content = note.enhancedText ?: note.transcribedText
            // Index by the first three tokens
            val keyPhrase = tokenizeText(content).take(3).joinToString(" ")
            index.getOrPut(keyPhrase) { mutableListOf() }.add(note)
        }

        contentIndex = index
        lastIndexUpdate = now
    }

    /**
     * Find potential duplicate notes using content similarity.
     * Optimized for performance with pre-filtering and caching.
     */
    suspend fun findPotentialDuplicates(
        targetNote: Note,
        existingNotes: List<Note>
    ): List<DuplicateMatch> {
        // The length check uses the untrimmed transcribedText, even though the comparisons below
        // use enhancedText when it is present.
        if (targetNote.transcribedText.length < MIN_CONTENT_LENGTH) return emptyList()

        val duplicateMatches = mutableListOf<DuplicateMatch>()

        try {
            // Update content index if needed
            updateContentIndex(existingNotes)

            // Pre-filter candidates for faster processing
            val candidates = preFilterCandidates(targetNote, existingNotes)

            // Process candidates with optimizations
            for (note in candidates) {
                if (note.id == targetNote.id) continue

                val similarity = calculateSimilarityWithCache(targetNote, note)

                // All thresholds are strict, so a score of exactly 0.5 is not reported and exactly
                // 0.85 counts as moderate.
                if (similarity > LOW_SIMILARITY_THRESHOLD) {
                    val matchType = when {
                        similarity > HIGH_SIMILARITY_THRESHOLD -> DuplicateMatchType.HIGH_SIMILARITY
                        similarity > MODERATE_SIMILARITY_THRESHOLD -> DuplicateMatchType.MODERATE_SIMILARITY
                        else -> DuplicateMatchType.LOW_SIMILARITY
                    }

                    val matchReasons = generateMatchReasons(targetNote, note, similarity)

                    duplicateMatches.add(
                        DuplicateMatch(
                            note = note,
                            similarity = similarity,
                            matchType = matchType,
                            matchReasons = matchReasons
                        )
                    )
                }
            }
        } catch (e: Exception) {
            // Any failure discards every match found so far and returns an empty list.
            Timber.e(e, "Error finding duplicate notes")
            return emptyList()
        }

        // The highest similarity comes first.
        return duplicateMatches.sortedByDescending { it.similarity }
    }
}

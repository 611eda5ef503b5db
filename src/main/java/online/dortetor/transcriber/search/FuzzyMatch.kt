package online.dortetor.transcriber.search

/**
 * Represents a fuzzy match found for a term in text.
 *
 * @property originalTerm The term that was searched for
 * @property matchedText The actual text that matched (may differ due to fuzzy matching)
 * @property startPosition Start position of the match in the original text
 * @property endPosition End position of the match in the original text
 * @property distance Edit distance between the term and matched text
 * @property similarity Similarity score between 0 and 1 (1 = exact match)
 */
data class FuzzyMatch(
    val originalTerm: String,
    val matchedText: String,
    val startPosition: Int,
    val endPosition: Int,
    val distance: Int,
    val similarity: Float
)

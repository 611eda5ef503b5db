/*
 * Holds summary counts and average document length of a search index.
 */
package online.dortetor.transcriber.search

data class IndexStats(
    val totalNotes: Int,
    val totalTerms: Int,
    val totalNGrams: Int,
    val averageDocumentLength: Double,
    val largestTermFrequency: Int
)

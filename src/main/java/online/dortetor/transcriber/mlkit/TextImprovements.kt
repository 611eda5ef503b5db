/*
 * Holds counts of spelling and grammar changes plus one float score.
 */
package online.dortetor.transcriber.mlkit

data class TextImprovements(
    val spellingCorrections: Int,
    val grammarImprovements: Int,
    val overallScore: Float
)

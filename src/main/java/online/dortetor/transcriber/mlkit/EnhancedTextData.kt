package online.dortetor.transcriber.mlkit

/**
 * Enhanced text data with processing results.
 */
data class EnhancedTextData(
    val originalText: String,
    val enhancedText: String,
    val detectedLanguage: String,
    val languageConfidence: Float,
    val languageMatch: Boolean,
    val spellingCorrections: Int,
    val grammarImprovements: Int,
    val processingTimeMs: Long,
    val meetsPerformanceTarget: Boolean,
    val improvementScore: Float,
    val suggestions: List<String> = emptyList()
) {
    /**
     * Check if any improvements were made to the original text.
     */
    val hasImprovements: Boolean
        get() = spellingCorrections > 0 || grammarImprovements > 0
    
    /**
     * Get processing efficiency (characters per second).
     */
    val processingEfficiency: Float
        get() = if (processingTimeMs > 0) originalText.length.toFloat() / processingTimeMs * 1000 else 0f
    
    /**
     * Get total number of corrections.
     */
    val totalCorrections: Int
        get() = spellingCorrections + grammarImprovements
}

package online.dortetor.transcriber.mlkit

/**
 * Data class for intelligent note summarization results
 */
data class NoteSummaryData(
    /**
     * Original transcribed text (unchanged)
     */
    val originalText: String,

    /**
     * Summary of the note
     */
    val summary: String,

    /**
     * Key points extracted from the note
     */
    val keyPoints: List<String>,

    /**
     * Action items detected in the note
     */
    val actionItems: List<ActionItem>,

    /**
     * Suggested tags based on content analysis
     */
    val suggestedTags: List<String>,

    /**
     * Main topics extracted from the content
     */
    val mainTopics: List<String>,

    /**
     * Language detected in the original text
     */
    val detectedLanguage: String,

    /**
     * Note importance level (high, medium, low)
     */
    val importance: NoteImportance,

    /**
     * Processing time in milliseconds
     */
    val processingTimeMs: Long,

    /**
     * How the summary was extracted
     */
    val extractionMode: SummaryExtractionMode,

    /**
     * Whether processing met the performance target
     */
    val meetsPerformanceTarget: Boolean
) {
    /**
     * Get total number of actionable items
     */
    val actionableItemCount: Int
        get() = actionItems.size

    /**
     * Whether any key points or action items were extracted
     */
    val hasNotes: Boolean
        get() = keyPoints.isNotEmpty() || actionItems.isNotEmpty()

    /**
     * Check if content was summarized
     */
    val hasSummary: Boolean
        get() = summary.isNotEmpty()

    /**
     * Get summary statistics
     */
    val topicCount: Int
        get() = mainTopics.size

    /**
     * Counts only action items whose priority is HIGH, so MEDIUM and LOW items are left out. This
     * is zero when actionItems is empty, and it never exceeds actionableItemCount.
     */
    val highPriorityActionCount: Int
        get() = actionItems.count { it.priority == ActionPriority.HIGH }

    /**
     * Get processing efficiency (characters per second)
     */
    val processingEfficiency: Float
        get() = if (processingTimeMs > 0) {
            (originalText.length.toFloat() / processingTimeMs) * 1000 // chars per second
        } else 0f
}

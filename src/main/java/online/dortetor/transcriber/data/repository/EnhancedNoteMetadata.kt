package online.dortetor.transcriber.data.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.ui.notes.AutoTitleGenerator
import online.dortetor.transcriber.ui.notes.BasicNoteCategoryClassifier
import online.dortetor.transcriber.ui.notes.NoteCategory
import online.dortetor.transcriber.ui.notes.NoteCategoryClassifier
import timber.log.Timber

/**
 * Enhanced note metadata
 * Contains summary information about a note for UI display
 */
data class EnhancedNoteMetadata(
    // Core identification
    val id: String,
    val title: String,
    val previewText: String, // First ~150 characters for preview
    
    // Timestamps
    val createdAt: Long,
    val updatedAt: Long,
    
    // Recording metadata
    val duration: Long,
    val wordCount: Int,
    val characterCount: Int,
    
    // Content categorization
    val category: NoteCategory,
    val sessionCount: Int, // Number of recording sessions
    val confidenceScore: Float,
    val language: String,
    
    // Computed properties
    val estimatedReadingTime: Int, // in minutes
    val lastAccessed: Long = System.currentTimeMillis(),
    val accessCount: Int = 0,
    val averageWordsPerSession: Double = 0.0,
    val hasAudioFile: Boolean = false
) {
    /**
     * The text work runs on Dispatchers.Default, off the caller's thread.
     */
    companion object {
        /**
         * Create enhanced metadata from full Note entity
         */
        suspend fun fromNote(
            note: Note,
            categoryClassifier: NoteCategoryClassifier? = null
        ): EnhancedNoteMetadata = withContext(Dispatchers.Default) {
            
            // Use enhanced text if available, otherwise fall back to transcribed text
            val textContent = note.enhancedText ?: note.transcribedText
            
            // Calculate basic metrics
            val wordCount = textContent.trim().split(Regex("\\s+")).count { it.isNotBlank() }
            // This counts every character, including whitespace, while the word count ignores it.
            val characterCount = textContent.length
            val previewText = if (textContent.length > 150) {
                // The preview is at most 153 characters: 150 of text plus the ellipsis.
                textContent.substring(0, 150) + "..."
            } else {
                textContent
            }
            
            // Generate title
            val title = AutoTitleGenerator.generateTitle(textContent)
            
            // Classify content category, using the basic classifier when none is given
            val category = try {
                if (categoryClassifier != null) {
                    categoryClassifier.classifyNote(textContent)
                } else {
                    BasicNoteCategoryClassifier.classifyContent(textContent)
                }
            } catch (e: Exception) {
                // A failing classifier is logged and yields UNKNOWN, so metadata is still built.
                Timber.w(e, "Error classifying note category")
                NoteCategory.UNKNOWN
            }
            
            // Determine session count based on content analysis
            val sessionCount = determineSessionCount(note)
            
            // Calculate average words per session
            val averageWordsPerSession = if (sessionCount > 0) {
                // For example, 300 words over 3 sessions gives 100.0.
                wordCount.toDouble() / sessionCount
            } else 0.0
            
            // Estimate reading time (average 200 words per minute)
            val estimatedReadingTime = maxOf(1, (wordCount / 200.0).toInt())
            
            // lastAccessed is set when this object is built, not from the note, and accessCount
            // starts at 0.
            EnhancedNoteMetadata(
                id = note.id,
                title = title,
                previewText = previewText,
                createdAt = note.createdAt,
                updatedAt = note.updatedAt,
                duration = note.duration,
                wordCount = wordCount,
                characterCount = characterCount,
                category = category,
                sessionCount = sessionCount,
                confidenceScore = note.confidenceScore,
                language = note.language,
                estimatedReadingTime = estimatedReadingTime,
                averageWordsPerSession = averageWordsPerSession,
                hasAudioFile = !note.audioFileName.isNullOrBlank()
            )
        }
        
        /**
         * Determine number of recording sessions based on content analysis
         */
        private fun determineSessionCount(note: Note): Int {
            // Sessions are counted from the raw transcription, even when enhanced text drives the
            // other metrics.
            val text = note.transcribedText
            
            // Method 1: Count distinct paragraphs (assumes each session creates new paragraphs)
            val paragraphs = text.split("\n\n").filter { it.trim().isNotEmpty() }
            // Paragraphs are split on blank lines, and whitespace-only pieces are dropped, so
            // empty text gives 0 here.
            val paragraphBasedCount = paragraphs.size
            
            // Method 2: Count timestamp patterns
            val timestampPattern = Regex("\\b\\d{1,2}:\\d{2}\\b")
            // Splitting on the pattern yields one more piece than there are matches, so this
            // counts timestamps. For example, "9:05 hi 10:30 bye" gives 3 pieces and a count of 2.
            val timestampBasedCount = timestampPattern.split(text).size - 1
            
            // Use the larger estimate, at least one
            // This is never below 1, so callers can divide by it.
            return maxOf(1, 
                maxOf(paragraphBasedCount, timestampBasedCount)
            )
        }
    }
}

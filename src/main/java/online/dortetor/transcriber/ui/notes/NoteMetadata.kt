/*
 * Holds one note's summary: identity, title, preview, timestamps, duration, word count, category,
 * session count and confidence score.
 */
package online.dortetor.transcriber.ui.notes

data class NoteMetadata(
    val id: String,
    val title: String,
    val previewText: String,
    val createdAt: Long,
    val updatedAt: Long,
    val duration: Long,
    val wordCount: Int,
    val category: NoteCategory,
    val sessionCount: Int,
    val confidenceScore: Float
)

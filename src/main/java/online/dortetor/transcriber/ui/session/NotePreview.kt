package online.dortetor.transcriber.ui.session

/**
 * Represents a preview of an existing note for the note selection list
 */
data class NotePreview(
    val id: String,
    val title: String,
    val previewText: String,
    val timestamp: Long,
    val duration: Long,
    val wordCount: Int
)

package online.dortetor.transcriber.ui.session

import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.ui.notes.getDisplayTitle
import online.dortetor.transcriber.ui.notes.getWordCount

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

/** The preview of a note: its generated title, the start of its text and its word count. */
fun Note.toPreview(): NotePreview = NotePreview(
    id = id,
    title = getDisplayTitle(),
    previewText = (enhancedText ?: transcribedText).take(200),
    timestamp = timestamp,
    duration = duration,
    wordCount = getWordCount(),
)

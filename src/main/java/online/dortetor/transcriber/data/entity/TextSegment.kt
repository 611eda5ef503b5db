package online.dortetor.transcriber.data.entity

/**
 * A colored part of a note's text, stored as JSON in notes.textSegments (see TextSegmentUtils).
 */
data class TextSegment(
    val text: String,
    val color: NoteColor,
    val timestamp: Long = System.currentTimeMillis()
)

/**
 * The note's segments; without stored segments, one DEFAULT segment holding the preferred text.
 */
fun Note.getTextSegments(): List<TextSegment> =
    TextSegmentUtils.parseTextSegments(textSegments, preferredText())

fun Note.hasColoredSegments(): Boolean = !textSegments.isNullOrBlank()

/**
 * Enhanced text when it holds text, otherwise the transcription.
 */
fun Note.preferredText(): String = enhancedText?.takeIf { it.isNotBlank() } ?: transcribedText

/**
 * A note written or shared as text, with no recording behind it.
 */
fun Note.isTextNote(): Boolean = audioFileName.isNullOrBlank()

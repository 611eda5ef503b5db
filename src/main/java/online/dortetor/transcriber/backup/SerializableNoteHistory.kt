/*
 * Gives a NoteHistory entity a form that kotlinx.serialization can encode and decode, copying
 * every field one-to-one. fromNoteHistory converts an entity before encoding, and toNoteHistory
 * rebuilds the entity after decoding. A new field must be added to the constructor and to both
 * mappers.
 */
package online.dortetor.transcriber.backup

import kotlinx.serialization.Serializable
import online.dortetor.transcriber.data.entity.NoteHistory

/**
 * The plugin builds the serializer from the constructor properties, so renaming one changes its
 * encoded key and stops earlier output from decoding.
 */
@Serializable
data class SerializableNoteHistory(
    val id: String,
    val noteId: String,
    val previousContent: String,
    val newContent: String,
    val changeType: String,
    val changeDescription: String?,
    val timestamp: Long,
    val wordCount: Int,
    val characterCount: Int
) {
    /**
     * Copies the values unchecked, so changeType stays a plain string and changeDescription may be
     * null.
     */
    fun toNoteHistory(): NoteHistory = NoteHistory(
        id = id,
        noteId = noteId,
        previousContent = previousContent,
        newContent = newContent,
        changeType = changeType,
        changeDescription = changeDescription,
        timestamp = timestamp,
        wordCount = wordCount,
        characterCount = characterCount
    )

    companion object {
        // The inverse of toNoteHistory, so a round trip yields equal field values.
        fun fromNoteHistory(history: NoteHistory): SerializableNoteHistory {
            return SerializableNoteHistory(
                id = history.id,
                noteId = history.noteId,
                previousContent = history.previousContent,
                newContent = history.newContent,
                changeType = history.changeType,
                changeDescription = history.changeDescription,
                timestamp = history.timestamp,
                wordCount = history.wordCount,
                characterCount = history.characterCount
            )
        }
    }
}

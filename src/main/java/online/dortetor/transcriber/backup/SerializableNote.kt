/*
 * Mirrors the Note entity as a kotlinx.serialization data class so notes can be written into and
 * restored from backups. fromNote copies a Note out field by field, and toNote rebuilds one from
 * the same fields. Both must change together with Note's constructor.
 */
package online.dortetor.transcriber.backup

import kotlinx.serialization.Serializable
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.data.entity.NoteColor

/**
 * Serializable version of Note entity for backup purposes
 */
@Serializable
data class SerializableNote(
    val id: String,
    val transcribedText: String,
    val enhancedText: String?,
    val timestamp: Long,
    val duration: Long,
    val audioFileName: String?,
    val language: String,
    val confidenceScore: Float,
    val createdAt: Long,
    val updatedAt: Long,
    val isDeleted: Boolean,
    val deletedAt: Long?,
    val color: String = NoteColor.DEFAULT.hexValue,
    val modelUsed: String = "tiny",
    val textSegments: String? = null
) {
    companion object {
        /**
         * Copies every property unchanged, so values such as color and modelUsed are written
         * exactly as the entity holds them.
         */
        fun fromNote(note: Note): SerializableNote {
            // Named arguments tie each value to its parameter by name, so reordering the
            // constructor parameters cannot silently swap fields of the same type, such as
            // timestamp and duration.
            return SerializableNote(
                id = note.id,
                transcribedText = note.transcribedText,
                enhancedText = note.enhancedText,
                timestamp = note.timestamp,
                duration = note.duration,
                audioFileName = note.audioFileName,
                language = note.language,
                confidenceScore = note.confidenceScore,
                createdAt = note.createdAt,
                updatedAt = note.updatedAt,
                isDeleted = note.isDeleted,
                deletedAt = note.deletedAt,
                color = note.color,
                modelUsed = note.modelUsed,
                textSegments = note.textSegments
            )
        }
    }
    
    /**
     * Field-for-field inverse of fromNote. Only color, modelUsed and textSegments have defaults, so
     * decoding fails on a backup that lacks any other field. A new field needs a default to keep
     * older backups readable.
     */
    fun toNote(): Note {
        // If Note gains a parameter with a default, this call still compiles but restores only
        // that default, so the field must also be added here and in fromNote.
        return Note(
            id = id,
            transcribedText = transcribedText,
            enhancedText = enhancedText,
            timestamp = timestamp,
            duration = duration,
            audioFileName = audioFileName,
            language = language,
            confidenceScore = confidenceScore,
            createdAt = createdAt,
            updatedAt = updatedAt,
            isDeleted = isDeleted,
            deletedAt = deletedAt,
            color = color,
            modelUsed = modelUsed,
            textSegments = textSegments
        )
    }
}

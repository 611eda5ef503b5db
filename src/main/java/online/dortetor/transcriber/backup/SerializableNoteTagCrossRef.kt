/*
 * Carries one note-to-tag link as a serializable pair of ids and converts it to and from
 * NoteTagCrossRef, field for field.
 */
package online.dortetor.transcriber.backup

import kotlinx.serialization.Serializable
import online.dortetor.transcriber.data.entity.NoteTagCrossRef

@Serializable
data class SerializableNoteTagCrossRef(
    val noteId: String,
    val tagId: String
) {
    /**
     * The ids are not checked against any existing note or tag.
     */
    fun toCrossRef(): NoteTagCrossRef = NoteTagCrossRef(
        noteId = noteId,
        tagId = tagId
    )

    companion object {
        fun fromCrossRef(crossRef: NoteTagCrossRef): SerializableNoteTagCrossRef {
            return SerializableNoteTagCrossRef(
                noteId = crossRef.noteId,
                tagId = crossRef.tagId
            )
        }
    }
}

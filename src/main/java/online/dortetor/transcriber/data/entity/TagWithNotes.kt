package online.dortetor.transcriber.data.entity

import androidx.room.Embedded
import androidx.room.Junction
import androidx.room.Relation

data class TagWithNotes(
    @Embedded val tag: Tag,
    @Relation(
        parentColumn = "id",
        entityColumn = "id",
        associateBy = Junction(NoteTagCrossRef::class, parentColumn = "tagId", entityColumn = "noteId")
    )
    val notes: List<Note>
)

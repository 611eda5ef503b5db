package online.dortetor.transcriber.data.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * One recorded change of a note; changeType holds a ChangeType name.
 */
@Entity(
    tableName = "note_history",
    foreignKeys = [
        ForeignKey(entity = Note::class, parentColumns = ["id"], childColumns = ["noteId"], onDelete = ForeignKey.CASCADE)
    ],
    indices = [Index("noteId"), Index("timestamp")]
)
data class NoteHistory(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val noteId: String,
    val previousContent: String,
    val newContent: String,
    val changeType: String,
    val changeDescription: String? = null,
    val timestamp: Long = System.currentTimeMillis(),
    val wordCount: Int,
    val characterCount: Int
)

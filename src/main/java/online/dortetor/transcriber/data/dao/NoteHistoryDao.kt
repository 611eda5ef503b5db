/*
 * Room DAO over the note_history table, where each row belongs to a note through noteId and reads
 * come back newest first by timestamp. getNoteHistory returns a Flow that Room re-emits when the
 * table changes, while the other reads are one-shot; the deletes return how many rows they
 * removed.
 */
package online.dortetor.transcriber.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import online.dortetor.transcriber.data.entity.NoteHistory

@Dao
interface NoteHistoryDao {
    
    @Query("SELECT * FROM note_history WHERE noteId = :noteId ORDER BY timestamp DESC")
    fun getNoteHistory(noteId: String): Flow<List<NoteHistory>>
    
    /**
     * Because rows are sorted newest first, LIMIT keeps the latest ones: with 25 entries and the
     * default limit of 10, the 10 most recent come back.
     */
    @Query("SELECT * FROM note_history WHERE noteId = :noteId ORDER BY timestamp DESC LIMIT :limit")
    fun getRecentHistory(noteId: String, limit: Int = 10): List<NoteHistory>
    
    @Query("SELECT * FROM note_history WHERE noteId = :noteId ORDER BY timestamp DESC LIMIT 1")
    fun getLatestHistoryEntry(noteId: String): NoteHistory?
    
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertHistoryEntry(history: NoteHistory)
    
    @Query("DELETE FROM note_history WHERE noteId = :noteId")
    fun deleteAllHistoryForNote(noteId: String): Int
    
    /**
     * Delete history entries of a note that are older than [cutoffTime]
     */
    @Query("DELETE FROM note_history WHERE noteId = :noteId AND timestamp < :cutoffTime")
    fun cleanupOldHistory(noteId: String, cutoffTime: Long): Int
    
    @Query("SELECT COUNT(*) FROM note_history WHERE noteId = :noteId")
    fun getHistoryCount(noteId: String): Int
    
    @Query("SELECT * FROM note_history ORDER BY timestamp DESC")
    fun getAllHistory(): List<NoteHistory>
    
    /**
     * Removes rows of all notes at once; a row stamped exactly at cutoffTime survives because the
     * test is strict.
     */
    @Query("DELETE FROM note_history WHERE timestamp < :cutoffTime")
    fun cleanupAllOldHistory(cutoffTime: Long): Int
}

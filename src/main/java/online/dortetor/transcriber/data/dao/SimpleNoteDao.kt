/*
 * Room DAO for the notes table that treats isDeleted as a soft-delete flag: softDeleteNote sets it
 * along with a time, restoreNote clears both, and permanentlyDeleteOldNotes later removes flagged
 * rows whose deletedAt is older than a cutoff. Most reads and searches filter on isDeleted = 0 and
 * sort newest first by timestamp, and the Flow-returning queries re-emit whenever Room sees the
 * table change.
 */
package online.dortetor.transcriber.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import online.dortetor.transcriber.data.entity.Note

/**
 * Simple Room DAO for VoxaNotes
 * Basic CRUD operations without encryption
 */
@Dao
interface SimpleNoteDao {
    
    @Query("SELECT * FROM notes WHERE isDeleted = 0 ORDER BY timestamp DESC")
    fun getAllNotes(): Flow<List<Note>>
    
    @Query("SELECT * FROM notes WHERE isDeleted = 1 ORDER BY deletedAt DESC")
    fun getDeletedNotes(): Flow<List<Note>>
    
    /**
     * Returns null both when the id is unknown and when the note is soft-deleted.
     */
    @Query("SELECT * FROM notes WHERE id = :noteId AND isDeleted = 0")
    fun getNoteById(noteId: String): Note?
    
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertNote(note: Note)
    
    @Update
    fun updateNote(note: Note)
    
    @Delete
    fun deleteNote(note: Note)
    
    /**
     * Substring match on either text column; the characters % and _ inside query act as LIKE
     * wildcards, and SQLite LIKE ignores case for ASCII letters.
     */
    @Query("SELECT * FROM notes WHERE (transcribedText LIKE '%' || :query || '%' OR enhancedText LIKE '%' || :query || '%') AND isDeleted = 0 ORDER BY timestamp DESC")
    fun searchNotes(query: String): List<Note>
    
    @Query("SELECT * FROM notes WHERE (transcribedText LIKE '%' || :query || '%' OR enhancedText LIKE '%' || :query || '%') AND isDeleted = 0 AND color = :color ORDER BY timestamp DESC")
    fun searchNotesByColor(query: String, color: String): List<Note>
    
    @Query("SELECT * FROM notes WHERE (transcribedText LIKE '%' || :query || '%' OR enhancedText LIKE '%' || :query || '%') AND isDeleted = 0 AND color IN (:colors) ORDER BY timestamp DESC")
    fun searchNotesByColors(query: String, colors: List<String>): List<Note>
    
    /**
     * Counts every row, soft-deleted ones included, unlike the list queries above.
     */
    @Query("SELECT COUNT(*) FROM notes")
    fun getNotesCount(): Int
    
    @Query("SELECT COUNT(*) FROM notes WHERE isDeleted = 1")
    fun getDeletedNotesCount(): Int
    
    @Query("DELETE FROM notes")
    fun deleteAllNotes(): Int
    
    // Soft delete methods
    @Query("UPDATE notes SET isDeleted = 1, deletedAt = :deletedAt WHERE id = :noteId")
    fun softDeleteNote(noteId: String, deletedAt: Long = System.currentTimeMillis()): Int
    
    @Query("UPDATE notes SET isDeleted = 0, deletedAt = NULL WHERE id = :noteId")
    fun restoreNote(noteId: String): Int
    
    @Query("DELETE FROM notes WHERE id = :noteId")
    fun deleteNoteById(noteId: String): Int
    
    /**
     * Rows with a NULL deletedAt never satisfy the comparison, so notes that were restored or
     * never deleted are kept.
     */
    @Query("DELETE FROM notes WHERE isDeleted = 1 AND deletedAt < :cutoffTime")
    fun permanentlyDeleteOldNotes(cutoffTime: Long): Int
    
    /**
     * Checks only the timestamp column, so it removes matching notes whether or not they are
     * soft-deleted.
     */
    @Query("DELETE FROM notes WHERE timestamp < :timestamp")
    fun deleteNotesOlderThan(timestamp: Long): Int
    
    // Pagination method
    @Query("SELECT * FROM notes WHERE isDeleted = 0 ORDER BY timestamp DESC LIMIT :limit OFFSET :offset")
    fun getNotesPage(limit: Int, offset: Int): List<Note>
    
    // Color-related methods
    @Query("SELECT * FROM notes WHERE isDeleted = 0 AND color = :color ORDER BY timestamp DESC")
    fun getNotesByColor(color: String): Flow<List<Note>>
    
    @Query("SELECT * FROM notes WHERE isDeleted = 0 AND color IN (:colors) ORDER BY timestamp DESC")
    fun getNotesByColors(colors: List<String>): Flow<List<Note>>
    
    /**
     * Lists each color once, taken only from notes that are not soft-deleted.
     */
    @Query("SELECT DISTINCT color FROM notes WHERE isDeleted = 0")
    fun getUsedColors(): Flow<List<String>>
}

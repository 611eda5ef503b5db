/*
 * Room DAO for tags and their many-to-many link to notes through note_tag_cross_ref rows. Tags
 * carry a usageCount and lastUsedAt that incrementTagUsage and decrementTagUsage change separately
 * from inserting or deleting cross refs, so callers must keep the two in step themselves;
 * deleteUnusedTags then prunes tags whose count has reached zero. The @Transaction relation
 * queries load a note or tag row together with its linked rows as one consistent read.
 */
package online.dortetor.transcriber.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import online.dortetor.transcriber.data.entity.NoteTagCrossRef
import online.dortetor.transcriber.data.entity.NoteWithTags
import online.dortetor.transcriber.data.entity.Tag
import online.dortetor.transcriber.data.entity.TagWithNotes

/**
 * Data Access Object for Tag operations
 */
@Dao
interface TagDao {
    
    // Tag CRUD operations
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertTag(tag: Tag): Long
    
    /**
     * Returns one row id per tag, in the same order as the input list.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertTags(tags: List<Tag>): List<Long>
    
    @Update
    fun updateTag(tag: Tag): Int
    
    @Delete
    fun deleteTag(tag: Tag): Int
    
    @Query("DELETE FROM tags WHERE id = :tagId")
    fun deleteTagById(tagId: String): Int
    
    // Tag queries
    @Query("SELECT * FROM tags ORDER BY usageCount DESC, name ASC")
    fun getAllTags(): Flow<List<Tag>>
    
    @Query("SELECT * FROM tags WHERE id = :tagId")
    fun getTagById(tagId: String): Tag?
    
    @Query("SELECT * FROM tags WHERE name = :name COLLATE NOCASE LIMIT 1")
    fun getTagByName(name: String): Tag?
    
    @Query("SELECT * FROM tags ORDER BY lastUsedAt DESC LIMIT :limit")
    fun getRecentlyUsedTags(limit: Int): List<Tag>
    
    /**
     * Ties in usageCount get no secondary order here, unlike getAllTags, which breaks them by
     * name.
     */
    @Query("SELECT * FROM tags ORDER BY usageCount DESC LIMIT :limit")
    fun getMostUsedTags(limit: Int): List<Tag>
    
    // Note-tag relation operations
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertNoteTagCrossRef(crossRef: NoteTagCrossRef): Long
    
    @Delete
    fun deleteNoteTagCrossRef(crossRef: NoteTagCrossRef): Int
    
    @Query("DELETE FROM note_tag_cross_ref WHERE noteId = :noteId")
    fun deleteAllTagsForNote(noteId: String): Int
    
    @Query("DELETE FROM note_tag_cross_ref WHERE tagId = :tagId")
    fun deleteAllNotesForTag(tagId: String): Int
    
    @Query("SELECT * FROM note_tag_cross_ref")
    fun getAllNoteTagCrossRefs(): List<NoteTagCrossRef>
    
    // Relation queries
    @Transaction
    @Query("SELECT * FROM notes WHERE id = :noteId")
    fun getNoteWithTags(noteId: String): NoteWithTags?
    
    @Transaction
    @Query("SELECT * FROM notes WHERE isDeleted = 0 ORDER BY timestamp DESC")
    fun getAllNotesWithTags(): Flow<List<NoteWithTags>>
    
    @Transaction
    @Query("SELECT * FROM tags WHERE id = :tagId")
    fun getTagWithNotes(tagId: String): TagWithNotes?
    
    // Notes carrying at least one of the given tags
    @Transaction
    @Query("""
        SELECT DISTINCT notes.* FROM notes
        INNER JOIN note_tag_cross_ref ON notes.id = note_tag_cross_ref.noteId
        WHERE note_tag_cross_ref.tagId IN (:tagIds) AND notes.isDeleted = 0
        ORDER BY notes.timestamp DESC
    """)
    fun getNotesWithAnyTags(tagIds: List<String>): List<NoteWithTags>
    
    // Notes carrying all of the given tags; tagCount is the number of tag ids
    @Transaction
    @Query("""
        SELECT notes.* FROM notes
        INNER JOIN note_tag_cross_ref ON notes.id = note_tag_cross_ref.noteId
        WHERE note_tag_cross_ref.tagId IN (:tagIds) AND notes.isDeleted = 0
        GROUP BY notes.id
        HAVING COUNT(DISTINCT note_tag_cross_ref.tagId) = :tagCount
        ORDER BY notes.timestamp DESC
    """)
    /**
     * Joined rows are grouped per note and kept only when the number of distinct matching tag ids
     * equals tagCount, so tagCount must be the count of distinct ids in tagIds: for tagIds [a, b]
     * and tagCount 2, a note linked to a and b passes with count 2, while a note linked only to a
     * has count 1 and is dropped.
     */
    fun getNotesWithAllTags(tagIds: List<String>, tagCount: Int): List<NoteWithTags>
    
    // Tag usage statistics
    @Query("UPDATE tags SET usageCount = usageCount + 1, lastUsedAt = :timestamp WHERE id = :tagId")
    fun incrementTagUsage(tagId: String, timestamp: Long): Int
    
    /**
     * The usageCount > 0 guard keeps the count from going negative; a return of 0 then means
     * nothing changed, which is also what an unknown id gives.
     */
    @Query("UPDATE tags SET usageCount = usageCount - 1 WHERE id = :tagId AND usageCount > 0")
    fun decrementTagUsage(tagId: String): Int
    
    // Cleanup operations
    @Query("DELETE FROM tags WHERE usageCount = 0")
    fun deleteUnusedTags(): Int
    
    @Query("DELETE FROM tags")
    fun deleteAllTags(): Int
}

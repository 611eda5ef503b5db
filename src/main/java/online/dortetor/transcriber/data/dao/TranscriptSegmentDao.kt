/*
 * Room DAO for transcript_segments rows, which are read either by recording session in
 * segmentIndex order or by note in charStart order; observeForNote is the Flow form of forNote and
 * re-emits when the table changes.
 */
package online.dortetor.transcriber.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import online.dortetor.transcriber.data.entity.TranscriptSegment

@Dao
interface TranscriptSegmentDao {

    @Query("SELECT * FROM transcript_segments WHERE sessionId = :sessionId ORDER BY segmentIndex ASC")
    fun forSession(sessionId: String): List<TranscriptSegment>

    @Query("SELECT * FROM transcript_segments WHERE noteId = :noteId ORDER BY charStart ASC")
    fun forNote(noteId: String): List<TranscriptSegment>

    @Query("SELECT * FROM transcript_segments WHERE noteId = :noteId ORDER BY charStart ASC")
    fun observeForNote(noteId: String): Flow<List<TranscriptSegment>>

    /**
     * REPLACE makes this an upsert keyed on id: saving a segment whose id already exists
     * overwrites that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsert(segment: TranscriptSegment)

    /**
     * Returns 1 when the id exists and 0 otherwise.
     */
    @Query("UPDATE transcript_segments SET isLocked = 1, updatedAt = :now WHERE id = :segmentId")
    fun lock(segmentId: String, now: Long): Int

    @Query("DELETE FROM transcript_segments WHERE sessionId = :sessionId")
    fun deleteSession(sessionId: String)

    @Query("DELETE FROM transcript_segments WHERE noteId = :noteId")
    fun deleteForNote(noteId: String)

    @Query("SELECT DISTINCT sessionId FROM transcript_segments")
    fun allSessions(): List<String>
}

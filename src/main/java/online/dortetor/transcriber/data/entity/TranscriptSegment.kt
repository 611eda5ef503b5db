/*
 * A Room row for one time-bounded piece of a long recording, grouped by sessionId and ordered by
 * segmentIndex. It is bounded by sample offsets and tracked through string status values.
 * charStart and charEnd locate its text inside a linked note, and both hold NO_RANGE until set.
 */
package online.dortetor.transcriber.data.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Time-bounded segment of a long recording.
 * Status values: PENDING, RUNNING, DONE, POLISHED, FAILED.
 */
@Entity(tableName = "transcript_segments", indices = [Index("sessionId"), Index("status"), Index("noteId")])
data class TranscriptSegment(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val sessionId: String,
    val segmentIndex: Int,
    val startSample: Int,
    val endSample: Int,
    val status: String,
    val provisionalText: String = "",
    val consolidatedText: String? = null,
    val isLocked: Boolean = false,
    val audioFileName: String? = null,
    val noteId: String? = null,
    val charStart: Int = NO_RANGE, // character range
    val charEnd: Int = NO_RANGE,   // of this segment's text inside the note
    val modelName: String,
    val languageCode: String,
    val updatedAt: Long = System.currentTimeMillis()
) {
    // Samples are at 16 kHz
    val durationMs: Long get() = (endSample - startSample) * 1000L / 16000L
    /**
     * Consolidated text wins whenever it is non-null, even if empty; otherwise the provisional
     * text is used.
     */
    val textForNote: String get() = consolidatedText ?: provisionalText
    /**
     * True only for a segment linked to a note that is neither POLISHED nor locked, so DONE and
     * FAILED segments still count as provisional.
     */
    val isProvisionalInNote: Boolean get() = noteId != null && status != STATUS_POLISHED && !isLocked

    companion object {
        const val STATUS_PENDING = "PENDING"
        const val STATUS_RUNNING = "RUNNING"
        const val STATUS_DONE = "DONE"
        const val STATUS_POLISHED = "POLISHED"
        const val STATUS_FAILED = "FAILED"
        /**
         * The sentinel for charStart and charEnd, since -1 cannot be a real character offset.
         */
        const val NO_RANGE = -1
    }
}

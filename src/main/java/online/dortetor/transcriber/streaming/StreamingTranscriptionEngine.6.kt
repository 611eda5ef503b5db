package online.dortetor.transcriber.streaming

import android.content.Context
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import online.dortetor.transcriber.data.dao.TranscriptSegmentDao
import online.dortetor.transcriber.data.entity.AvailableModels
import online.dortetor.transcriber.data.entity.TranscriptSegment
import online.dortetor.transcriber.data.entity.WhisperModel
import online.dortetor.transcriber.data.repository.WorkingModelRepository
import online.dortetor.transcriber.ui.settings.SettingsPreferencesManager
import timber.log.Timber

// This file shows part 6 of 11 of the StreamingTranscriptionEngine class. It holds the
// segment persistence, state publishing, recovery of unfinished sessions and model
// resolution. Members used here that are declared in other parts:
//   private val _state: MutableStateFlow<State>
//   private var sessionId
//   companion object, with internal fun joinSpoken(text: String, next: String): String
//   class LiveSegment, class Recovered, private class Segment, class State
//   private suspend fun consolidateFile(audio: File, recoveryModel: WhisperModel, languageCode: String?, prompt: String): String?
//   private fun consolidatedSoFar(): String
//   private suspend fun <T> db(block: () -> T): T
//   private suspend fun freeConsolidation()
//   private fun liveSegments(): List<LiveSegment>
//   private fun pendingText(): String
//   private suspend fun resumePolish(session: String, noteId: String, rows: List<TranscriptSegment>)
//   private fun List<String>.tail(): String
//   private fun tailText(): String
//   private fun withTermBias(tail: String): String
//   suspend fun release(keepSession: Boolean = false)
class StreamingTranscriptionEngine(
    private val context: Context,
    private val settingsManager: SettingsPreferencesManager,
    private val modelRepository: WorkingModelRepository,
    private val segmentDao: TranscriptSegmentDao) {

    // In-memory segments of the current session.
    private val segments = CopyOnWriteArrayList<Segment>()

    // User term rules; loaded when first needed and applied to freshly transcribed text.
    @Volatile private var termRules = emptyList<TermRule>()

    // Serializes updates of segment rows.
    private val rowMutex = Mutex()

    /**
     * Serializes the read-modify-write of a row, so two concurrent changes to one segment cannot
     * overwrite each other.
     */
    private suspend fun persist(seg: Segment, change: (TranscriptSegment) -> TranscriptSegment) {
        rowMutex.withLock { persistLocked(seg, change) }
    }

    // Applies [change] to the segment's row and upserts it. Callers hold [rowMutex].
    private suspend fun persistLocked(seg: Segment, change: (TranscriptSegment) -> TranscriptSegment) {
        val updated = change(seg.row)
        // The in-memory row is updated before the write, so the next change builds on this one
        // even while the upsert is still running.
        seg.row = updated
        db { segmentDao.upsert(updated) }
    }

    // Marks the segment's row as POLISHED; only the status changes.
    private suspend fun persistPolished(seg: Segment) = persist(seg) {
        it.copy(status = "POLISHED")
    }

    /**
     * Refreshes only pending and tail text; consolidated text, live segments and counts keep their
     * last published values.
     */
    private fun publishProvisional() {
        _state.update {
            it.copy(
                pendingText = pendingText(),
                tailText = tailText())
        }
    }


    /**
     * Full snapshot of the session. update may rerun the lambda under contention, so every field
     * is recomputed on each attempt.
     */
    private fun publishState() {
        _state.update {
            it.copy(
                consolidatedText = consolidatedSoFar(),
                pendingText = pendingText(),
                tailText = tailText(),
                liveSegments = liveSegments(),
                consolidatedCount = segments.count { segment -> segment.consolidated != null },
                segmentCount = segments.size,
            )
        }
    }

    /**
     * Recovers the text of stored sessions other than the current one and removes their rows and audio.
     * Sessions that already have a note only get their polish pass resumed.
     */
    private suspend fun recoverLocked(): List<Recovered> {
        val out = mutableListOf<Recovered>()
        // Null from the store means nothing is recovered, and this return comes before
        // freeConsolidation.
        val orphans = db { segmentDao.allSessions() } ?: return emptyList()
        // An empty rule list is treated as not loaded, so it is fetched again on every call.
        if (termRules.isEmpty()) termRules = settingsManager.getTermRules()

        for (orphan in orphans) {
            if (orphan == sessionId) continue // the current session is left alone
            // Sorted by index so the pool follows spoken order, which the tail prompt relies on.
            val segs = (db { segmentDao.forSession(orphan) } ?: emptyList()).sortedBy { it.index }
            if (segs.isEmpty()) continue

            // ── POLISH-ONLY ────────────────────────────────────────────────────────
            // A note already exists for this session: only its polish pass is resumed.
            val noteId = segs.firstNotNullOfOrNull { it.noteId }
            if (noteId != null) {
                // Rows and audio of this session are kept, since the delete below is skipped.
                resumePolish(orphan, noteId, segs)
                continue
            }
            // ── RECOVERY (no note exists) ──────────────────────────────────────────
            val poolName = segs.first().modelName
            // A null model makes every segment without stored text count as lost.
            val recoveryModel = AvailableModels.getModelByName(poolName)
            val pool = mutableListOf<String>() // texts of this session, in order
            var failed = 0
            for (seg in segs) {
                val consolidated = seg.consolidatedText
                // Stored consolidated text is reused as it is, without applying term rules again.
                if (!consolidated.isNullOrBlank()) {
                    pool.add(consolidated.trim())
                    continue
                }
                val audio = seg.audioFileName
                    ?.let { File(context.filesDir, "streaming/$orphan/$it") }
                if (audio == null || !audio.exists() || recoveryModel == null) {
                    failed++
                    continue
                }
                // The prompt is built from the text recovered so far, so each piece follows on
                // from the one before.
                val piece = consolidateFile(audio, recoveryModel, seg.languageCode, withTermBias(pool.tail()))
                if (piece.isNullOrBlank()) failed++ else pool.add(UserTermRules.apply(piece.trim(), termRules))
            }
            var text = ""
            for (s in pool) text = joinSpoken(text, s)
            text = text.trim()
            // The session is recovered: drop its rows and its audio.
            db { segmentDao.deleteSession(orphan) }
            File(context.filesDir, "streaming/$orphan").deleteRecursively()
            // A session that yields no text is dropped without a Recovered entry.
            if (text.isNotEmpty()) out.add(Recovered(orphan, text, poolName, pool.size, failed))
            Timber.i("STREAMING: recovered session $orphan with ${pool.size} segments, $failed lost")
        }
        freeConsolidation()
        return out
    }


    private suspend fun resolveModel(): WhisperModel {
        val preferred = modelRepository.getSelectedModel()
        // The default model is returned without checking whether it is downloaded.
        if (!modelRepository.isModelDownloaded(preferred)) {
            Timber.w("STREAMING: ${preferred.name} not downloaded, using default")
            return AvailableModels.defaultModel
        } else {
            return preferred
        }
    }
}

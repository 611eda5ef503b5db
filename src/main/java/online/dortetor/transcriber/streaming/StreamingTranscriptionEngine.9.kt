package online.dortetor.transcriber.streaming

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import online.dortetor.transcriber.data.dao.TranscriptSegmentDao
import online.dortetor.transcriber.ui.settings.SettingsPreferencesManager
import timber.log.Timber

class StreamingTranscriptionEngine(
    private val settingsManager: SettingsPreferencesManager,
    private val segmentDao: TranscriptSegmentDao,
    private val scope: CoroutineScope
) {

    private var consolidationJob: Job? = null
    private var sessionDir: File? = null

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    val metrics: LiveTierMetrics = LiveTierMetrics()

    /** Serializes session start, stop and recovery. */
    private val lifecycleMutex = Mutex()
    /**
     * Copy-on-write lets count and firstOrNull iterate safely while other coroutines change the
     * list.
     */
    private val segments = CopyOnWriteArrayList<Segment>()

    @Volatile
    private var termRules: List<TermRule> = emptyList()

    /**
     * Waits for the running consolidation to finish, ends the polishing state, closes the
     * metrics log and clears the session. Segments still pending in the note are logged.
     */
    suspend fun awaitPolish() = withContext(Dispatchers.IO) {
        // Waiting here keeps consolidation from still writing into the session while it is being
        // cleared; with no job this returns at once.
        consolidationJob?.join()
        val stillOpen = segments.count { it.pendingInNote }
        if (stillOpen > 0) Timber.w("STREAMING: $stillOpen segments stayed provisional")
        _state.update { it.copy(polishing = false) }
        metrics.closeLog()
        clearSession()
    }

    /**
     * Applies a user edit to a segment, learns term rules from the difference and returns
     * the newly learned rules (empty if the segment is unknown or the text is unchanged).
     */
    suspend fun editSegment(segmentId: String, text: String): List<TermRule> =
        withContext(Dispatchers.IO) {
            val seg = segments.firstOrNull { it.row.id == segmentId } ?: return@withContext emptyList()
            val editedTrim = text.trim()
            // The edit is compared against the consolidated text when there is one, otherwise the
            // provisional text, both trimmed, so a whitespace-only change learns nothing and
            // leaves the segment unlocked.
            val previous = (seg.consolidated ?: seg.row.provisionalText).trim()
            if (editedTrim == previous) return@withContext emptyList()
            val rules = UserTermRules.learn(previous, editedTrim)
            if (rules.isNotEmpty()) {
                // The whole list is replaced rather than mutated, so readers of the volatile field
                // see either the old or the merged rules, never a partial list.
                termRules = UserTermRules.merge(termRules, rules)
                settingsManager.setTermRules(termRules)
            }
            seg.locked = true
            seg.consolidated = editedTrim
            persist(seg) {
                it.copy(
                    status = "DONE",
                    consolidated = editedTrim,
                    locked = true,
                    updatedAt = System.currentTimeMillis()
                )
            }
            // The audio is no longer needed once the user has edited the text.
            seg.row.audioFileName?.let { File(sessionDir, it).delete() }
            // Only segments still provisional in the note are rewritten there.
            if (seg.pendingInNote) applyToNote(seg)
            publishState()
            Timber.i(
                "STREAMING: segment ${seg.row.segmentIndex} edited by the user, " +
                        "${rules.size} term rules learned (${termRules.size} kept)"
            )
            rules
        }

    fun isActive(): Boolean = _state.value.active

    suspend fun lockSegment(segmentId: String) {
        // The database is locked even when the segment is not held in memory.
        db { segmentDao.lock(segmentId, System.currentTimeMillis()) }
        segments.firstOrNull { it.row.id == segmentId }?.locked = true
    }

    // ---- Crash recovery --------------------------------------------------------------------

    /** Recovers orphaned streaming sessions, serialized with the other lifecycle operations. */
    suspend fun recoverOrphanSessions(): List<Recovered> = withContext(Dispatchers.IO) {
        lifecycleMutex.withLock { recoverLocked() }
    }

}

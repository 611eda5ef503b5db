package online.dortetor.transcriber.streaming

import android.content.Context
import com.whispercpp.whisper.WhisperContext
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import online.dortetor.transcriber.data.entity.TranscriptSegment
import online.dortetor.transcriber.data.entity.WhisperModel
import timber.log.Timber

class StreamingTranscriptionEngine(
    private val context: Context,
    private val noteWriter: PolishedNoteWriter
) {

    /** A segment as the live box shows it: the consolidated text once claimed, else the provisional one. */
    data class LiveSegment(
        val id: String,
        val index: Int,
        val text: String,
        val provisional: Boolean,
        val locked: Boolean
    )

    private var sessionDir: File? = null
    /**
     * Separate locks keep live loading, consolidation loading and note edits from blocking one
     * another.
     */
    private val liveMutex = Mutex()
    private val consolidationMutex = Mutex()
    private val noteMutex = Mutex()
    /**
     * Iteration in liveSegments and pendingText runs over a snapshot while segments are added.
     */
    private val segments = CopyOnWriteArrayList<Segment>()

    /**
     * Read outside the mutexes, so writes must be visible across threads.
     */
    @Volatile private var liveContext: WhisperContext? = null
    @Volatile private var consolidationContext: WhisperContext? = null
    @Volatile private var consolidationModelFile: String? = null
    @Volatile private var liveWindowText = ""
    @Volatile private var liveSettled = ""

    private fun liveSegments(): List<LiveSegment> =
        segments.map {
            LiveSegment(
                id = it.row.id,
                index = it.row.segmentIndex,
                text = (it.consolidated ?: it.row.provisionalText).trim(),
                provisional = it.consolidated == null,
                locked = it.locked
            )
        }

    /** Loads the consolidation model when the path changed or none is loaded. */
    private suspend fun loadConsolidation(path: String): Boolean = consolidationMutex.withLock {
        if (consolidationModelFile == path && consolidationContext != null) return true
        // The old context is released before the new load, so a failed load leaves none loaded and
        // the next call retries.
        consolidationContext?.release()
        consolidationContext = null
        val loadStart = System.currentTimeMillis()
        // A failure keeps consolidationModelFile at the old path; since the context is null, the
        // guard above does not skip the retry.
        runCatching { WhisperContext.createContextFromFile(path) }
            .onSuccess {
                consolidationContext = it
                consolidationModelFile = path
                Timber.i("STREAMING: consolidation model loaded in ${System.currentTimeMillis() - loadStart}ms")
            }
            .onFailure { e ->
                Timber.e(e, "STREAMING: consolidation model load failed: $path")
                return false
            }
        return true
    }

    /** Copies the bundled tiny model to filesDir when missing, then loads it as the live transcriber. */
    private suspend fun loadLive(): Boolean = liveMutex.withLock {
        if (liveContext != null) return true
        val file = File(context.filesDir, "models/ggml-tiny.bin")
        // The asset is copied only when the file is missing; a failed copy ends the load without
        // touching liveContext.
        if (!file.exists() && !copyFromAssets("ggml-tiny.bin")) return false
        val loadStart = System.currentTimeMillis()
        runCatching { WhisperContext.createContextFromFile(file.absolutePath) }
            .onSuccess {
                liveContext = it
                Timber.i("STREAMING: live model loaded in ${System.currentTimeMillis() - loadStart}ms")
                return true
            }
            .onFailure { e ->
                Timber.e(e, "STREAMING: live model load failed")
                return false
            }
        return true
    }

    private suspend fun markDone(segment: Segment, text: String) {
        // DONE is persisted before the segment audio is deleted.
        persist(segment) { it.copy(status = "DONE", text = text) }
        segment.row.audioFileName?.let { File(sessionDir, it).delete() }
        // Only segments flagged as pending are written into the note here.
        if (segment.pendingInNote) applyToNote(segment)
        // Published only after the note update has finished.
        publishState()
    }

    private suspend fun markFailed(segment: Segment) {
        // The in-memory flag is set before the row is persisted.
        segment.failed = true
        persist(segment) { it.copy(status = "FAILED") }
    }

    /** The on-disk file for a model, copying a bundled default model out of assets on first use. */
    private fun modelFile(target: WhisperModel): String? {
        val file = File(context.filesDir, "models/${target.fileName}")
        if (file.exists()) return file.absolutePath
        if (!target.isDefault) return null
        return if (copyFromAssets(target.fileName)) file.absolutePath else null
    }

    /**
     * Swaps the provisional text for the consolidation of one segment in the polished note.
     * Substitute-or-nothing: when the text was edited by the user, nothing is written.
     * Returns whether the note holds the consolidation.
     */
    private suspend fun patchNote(noteId: String, row: TranscriptSegment, consolidated: String?): Boolean =
        noteMutex.withLock {
            // A missing note counts as not holding the consolidation.
            val content = noteWriter.readText(noteId) ?: return false
            // A negative charStart is clamped to 0, so the probe starts at the head of the note.
            val patched = NotePolish.replace(
                note = content,
                provisional = row.provisionalText,
                probeFrom = row.charStart.coerceAtLeast(0),
                consolidated = consolidated
            )
            if (patched == null) {
                Timber.i("STREAMING: segment ${row.segmentIndex} was edited by the user, kept")
                return false
            }
            // The write happens only when the text changed; its result becomes the return value.
            if (patched.text != content) return noteWriter.writeText(noteId, patched.text)
            return true // identical text: nothing to write
        }

    /** The text not consolidated yet: provisional segments, then the settled and current live text. */
    private fun pendingText(): String = segments
        .filter { it.consolidated == null }
        .map { it.row.provisionalText }
        .fold("") { text, provisional -> joinSpoken(text, provisional) }
        .let { joinSpoken(joinSpoken(it, liveSettled), liveWindowText) }
        .trim()

    private class Segment(
        val row: TranscriptSegment
    ) {
        var consolidated: String? = null
        var locked = false

        /** Consolidation failed for this segment. */
        var failed = false

        /** The consolidation still has to be applied to the note. */
        var pendingInNote = false
    }
}

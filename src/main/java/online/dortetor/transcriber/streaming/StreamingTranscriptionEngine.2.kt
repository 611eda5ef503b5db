package online.dortetor.transcriber.streaming

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.io.deleteRecursively
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import online.dortetor.transcriber.data.dao.TranscriptSegmentDao
import online.dortetor.transcriber.data.entity.WhisperModel
import timber.log.Timber

class StreamingTranscriptionEngine(
    private val segmentDao: TranscriptSegmentDao,
    private val noteWriter: PolishedNoteWriter,
) {
    private val segments = CopyOnWriteArrayList<Segment>()
    private var sessionId = ""
    private var sessionDir: File? = null
    private var model: WhisperModel = WhisperModel.TINY
    private var language: String = ""
    private var liveLanguage: String = ""

    /** In-note polishing state, per session. Null is plain mode: no note, no writes. */
    @Volatile
    private var polishNoteId: String? = null

    @Volatile
    private var polishedUpTo = 0

    /** The note text is read and written under this lock. */
    private val noteMutex = Mutex()
    private val rowMutex = Mutex()

    private suspend fun applyToNote(segment: Segment) {
        val noteId = polishNoteId ?: return
        val consolidated = segment.consolidated ?: return
        noteMutex.withLock {
            // Checked again under the lock, since another pass may have settled this segment while
            // this one waited.
            if (!segment.pendingInNote) return
            val text = noteWriter.readText(noteId)
            if (text == null) {
                // The note is gone.
                Timber.i("STREAMING: note $noteId is gone, polishing stops")
                segment.pendingInNote = false
                return
            }
            if (segment.textInNote.isBlank() && consolidated.isBlank()) {
                // Nothing was heard in this passage.
                segment.pendingInNote = false
                persistPolished(segment)
                return
            }
            val patch = NotePolish.replace(
                noteText = text,
                oldText = segment.textInNote,
                start = segment.noteStart,
                newText = consolidated,
                searchFrom = polishedUpTo,
            )
            if (patch == null) {
                // The passage can no longer be found in the note: the pass is dropped and the segment locked.
                Timber.i(
                    "STREAMING: segment ${segment.row.segmentIndex} passage is gone from the note " +
                        "(${segment.textInNote.length} characters), pass dropped",
                )
                segment.pendingInNote = false
                segment.locked = true
                persist(segment) {
                    it.copy(state = "POLISHED", locked = true)
                }
                return
            }
            // An unchanged patch is not written back to the note.
            if (patch.text != text) {
                if (!noteWriter.writeText(noteId, patch.text)) {
                    // The passage stays pending in the note.
                    Timber.w("STREAMING: cannot write note $noteId, segment stays provisional")
                    // pendingInNote stays true and no offsets or row change, so a later pass can
                    // try the same patch again.
                    return
                }
            }
            segment.textInNote = consolidated
            segment.noteStart = patch.start
            segment.pendingInNote = false
            polishedUpTo = patch.end
            // The row is stored while noteMutex is still held, with rowMutex taken inside it.
            rowMutex.withLock {
                persistLocked(segment) {
                    it.copy(
                        state = "POLISHED",
                        noteStart = patch.start,
                        noteEnd = patch.end,
                    )
                }
            }
            Timber.i(
                "STREAMING: note $noteId polished with segment ${segment.row.segmentIndex} " +
                    "(${segments.count { it.pendingInNote }} left)",
            )
        }
    }

    private fun buildSnapshot(): Snapshot {
        val text = StringBuilder()
        var pending = 0
        for (segment in segments) {
            val raw = segment.consolidated ?: segment.row.provisionalText
            val clean = raw.trim()
            val isPending = segment.consolidated == null
            if (isPending) pending++
            segment.pendingInNote = isPending
            if (clean.isEmpty()) {
                // Empty passage: nothing goes into the note.
                segment.noteStart = text.length
                segment.textInNote = ""
                continue
            }
            // Passages are joined by one space: "hello", "" and "world" give "hello world", with
            // "world" at 6.
            if (text.isNotEmpty()) text.append(' ')
            segment.noteStart = text.length
            // The text in the note is exactly what the snapshot holds.
            segment.textInNote = clean
            text.append(clean)
            // polishedUpTo ends after the last consolidated passage, e.g. 11 for "hello world".
            if (!isPending) polishedUpTo = text.length
        }
        return Snapshot(
            text.toString(),
            model.name,
            segments.size,
            pending,
        )
    }

    private suspend fun clearSession() {
        // An empty sessionId means no session, so nothing is deleted.
        if (sessionId.isEmpty()) return
        db { segmentDao.deleteSession(sessionId) }
        sessionDir?.deleteRecursively()
        polishNoteId = null
    }

    /** The live-protocol config line: the settings of live transcription and consolidation. */
    private fun configLine(): String =
        "model=ggml-tiny.bin window=6s hop=400ms audio_ctx=384 threads=2 single_segment=true duty=3@2 " +
            "min_live=${samplesToMs(8000)}ms language=${liveLanguage}" +
            "(set:$language) consolidation=${model.name}"
}

package online.dortetor.transcriber.streaming

import android.content.Context
import com.whispercpp.whisper.WhisperContext
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import online.dortetor.transcriber.data.entity.WhisperModel
import online.dortetor.transcriber.transcription.LanguageModelSupport
import online.dortetor.transcriber.ui.settings.SettingsPreferencesManager
import timber.log.Timber

// Part of the streaming transcription engine class: the session start-up,
// the text-tail helpers, and the note attachment that polishes stored segments.
// Members used here that are declared elsewhere in the class:
//   private suspend fun abandonPolish()
//   private suspend fun applyToNote(segment: Segment)
//   private fun configLine(): String
//   private fun forgetDisplayedText()
//   private suspend fun loadConsolidation(path: String): Boolean
//   private suspend fun loadLive(): Boolean
//   private fun modelFile(target: WhisperModel): String?
//   private suspend fun persistLocked(segment: Segment, change: (TranscriptSegment) -> TranscriptSegment)
//   private suspend fun resolveModel(): WhisperModel
//   private class Segment
//   class State
//   companion object Companion (joinSpoken)
class StreamingTranscriptionEngine(
    private val context: Context,
    private val settingsManager: SettingsPreferencesManager,
) {

    /** Guards every segment-row read-modify-write chain; see [Segment]. */
    private val rowMutex = Mutex()

    /** Transcription language code from the settings; "auto" when the user left it to detection. */
    private var language: String? = null
    /** The live tier's language: the device language when the setting is "auto". */
    private var liveLanguage: String? = null

    @Volatile
    private var consolidationContext: WhisperContext? = null

    @Volatile
    private var polishedUpTo: Int = 0

    // Live tier's own whisper context, separate from the consolidation one.
    @Volatile
    private var liveContext: WhisperContext? = null
    private val agreement = LiveAgreement(LiveAgreement.Config())   // reset on every new session

    /** Settled live words plus the in-flight window text; cleared on every new session. */
    @Volatile
    private var liveSettled: String = ""

    @Volatile
    private var liveWindowText: String = ""

    @Volatile
    private var termRules: List<TermRule> = emptyList()

    private val metrics = LiveTierMetrics()
    private var cutJob: Job? = null
    private var consolidationJob: Job? = null
    /** Reset to 0 on every new session. */
    @Volatile
    private var liveGeneration = 0

    private var liveJob: Job? = null

    private var sessionId: String? = null

    private var model: WhisperModel? = null

    /**
     * Shared between passes running on Dispatchers.Default, so it must tolerate concurrent offer
     * and poll.
     */
    private val pendingConsolidation = ConcurrentLinkedQueue<Segment>()

    @Volatile
    private var segmentStart = 0

    /** Recording-relative start of the live tier's current window. */
    @Volatile
    private var liveWindowStart = 0

    @Volatile
    private var recordingFinished = false

    /** This session's working directory under streaming/. */
    private var sessionDir: File? = null

    @Volatile
    private var carryStart: Int? = null

    @Volatile
    private var polishNoteId: String? = null

    private val _state = MutableStateFlow(State())

    /**
     * Copy-on-write iteration works on a snapshot, so segments added while attachNote loops do not
     * disturb the loop.
     */
    private val segments = CopyOnWriteArrayList<Segment>()

    /**
     * SupervisorJob keeps a failure in one pass from cancelling the other passes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Refuses a second start while a recording is still running; once the last recording has
     * finished, its queued passes are dropped instead. Returns false when the model file is
     * missing or the consolidation context fails to load.
     */
    private suspend fun startLocked(): Boolean {
        metrics.startSession()
        if (_state.value.active) {
            if (recordingFinished) {
                Timber.w("STREAMING: new recording, giving up the passes still queued")
                abandonPolish()
            } else {
                Timber.w("STREAMING: start() while a recording is still running")
                forgetDisplayedText()
                return false
            }
        }
        val selectedModel = resolveModel()
        // One snapshot of the settings; later changes do not affect a running session.
        val settings = settingsManager.settingsFlow.first()
        model = selectedModel
        language = settings.transcriptionLanguageCode
        // "auto" falls back to the device language, or English when the device reports none.
        liveLanguage = if (language == "auto") {
            Locale.getDefault().language.ifBlank { "en" }
        } else {
            language
        }
        sessionId = UUID.randomUUID().toString()
        val dir = File(context.filesDir, "streaming/$sessionId").also { it.mkdirs() }
        sessionDir = dir

        val modelFilePath = modelFile(selectedModel)
        if (modelFilePath == null) {
            Timber.e("STREAMING: selected model ${selectedModel.name} has no file on disk")
            return false
        }
        // Session state is reset only after the model file is found, so an early false return
        // leaves the previous session's segments and flags as they were.
        segments.clear()
        pendingConsolidation.clear()
        segmentStart = 0
        liveWindowStart = 0
        liveSettled = ""
        liveWindowText = ""
        agreement.reset()
        liveGeneration = 0
        polishedUpTo = 0
        recordingFinished = false
        carryStart = null
        polishNoteId = null

        if (!loadConsolidation(modelFilePath)) return false

        // No live tier for the tiny model or for languages that need a stronger model.
        val liveTierEnabled = selectedModel.fileName != "ggml-tiny.bin" &&
            !LanguageModelSupport.needsStrongerModel(liveLanguage) &&
            loadLive()
        termRules = settingsManager.getTermRules()
        // The active state is published only once the contexts are loaded, and before any pass is
        // launched.
        _state.value = State(
            active = true,
            persistedSegments = 0,
            pendingSegments = 0,
            finished = false,
            liveTierEnabled = liveTierEnabled,
        )
        // The log is opened before the passes start, so their first metrics can reach it.
        if (settingsManager.nerdModeFlow.first()) {
            metrics.openLog(
                File(context.filesDir, "nerd"),
                sessionId,
                configLine(),
            )
        }
        // Passes are launched last, so they start from the cleared queue, segments and counters
        // above.
        cutJob = scope.launch(Dispatchers.Default) { runCutPass() }
        consolidationJob = scope.launch(Dispatchers.Default) { runConsolidationPass() }
        if (liveTierEnabled) liveJob = scope.launch(Dispatchers.Default) { runLivePass() }
        Timber.i("STREAMING: started session=$sessionId model=${selectedModel.name} liveTier=$liveTierEnabled language=$language")
        return true
    }

    /**
     * Checks the calling coroutine, so cancelling that pass's job makes this false.
     */
    private suspend fun stillRunning(): Boolean =
        coroutineContext.isActive

    private fun stopConsolidationPass() {
        // Errors from stopping are swallowed, and a context that is not loaded is skipped.
        runCatching { consolidationContext?.stopTranscription() }
    }

    private fun stopLivePass() {
        runCatching { liveContext?.stopTranscription() }
    }

    /** The pieces joined as spoken text, cut to their last 200 characters; null when that is empty. */
    private fun List<String>.tail(): String? =
        fold("") { line, piece -> line.joinSpoken(piece) }.ifEmpty { null }?.takeLast(200)

    /** The settled live words joined with the current window text. */
    private fun tailText(): String = liveSettled
        .joinSpoken(liveWindowText)
        .trim()

    /** Puts the term rules' bias in front of a non-blank tail; without a bias the tail stays as it is. */
    private fun withTermBias(tail: String?): String? =
        UserTermRules.promptBias(termRules)?.let { bias -> tail?.takeIf { it.isNotBlank() }?.let { "$bias $it" } ?: bias } ?: tail

    /** Attach a finished recording to its note: its polish needs that note's segment rows. */
    suspend fun attachNote(noteId: String) {
        withContext(Dispatchers.IO) {
            // One lock is held over all rows, so no other row chain interleaves with the attach;
            // polishNoteId is set inside it so later persists see the note.
            rowMutex.withLock {
                polishNoteId = noteId
                for (segment in segments) {
                    persistLocked(segment) { row ->
                        val noteStart = segment.noteStart
                        // For example, noteStart 40 with 12 characters of note text gives noteEnd
                        // 52.
                        val noteEnd = segment.noteStart + segment.textInNote.length
                        row.copy(
                            status = if (segment.consolidated != null) "POLISHED" else row.status,
                            noteId = noteId,
                            noteStart = noteStart,
                            noteEnd = noteEnd,
                        )
                    }
                }
            }
            // Consolidated text still waiting for its note can be applied now.
            for (segment in segments) {
                // Runs after rowMutex is released; segments without consolidated text are left
                // alone.
                if (segment.pendingInNote && segment.consolidated != null) {
                    applyToNote(segment)
                }
            }
            Timber.i("STREAMING: polishing note $noteId")
        }
    }
}

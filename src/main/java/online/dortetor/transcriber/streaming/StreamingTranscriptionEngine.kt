package online.dortetor.transcriber.streaming

import android.content.Context
import com.whispercpp.whisper.WhisperContext
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import online.dortetor.transcriber.audio.AudioRecorder
import online.dortetor.transcriber.data.dao.TranscriptSegmentDao
import online.dortetor.transcriber.data.entity.AvailableModels
import online.dortetor.transcriber.data.entity.WhisperModel
import online.dortetor.transcriber.data.repository.WorkingModelRepository
import online.dortetor.transcriber.ui.settings.SettingsPreferencesManager
import timber.log.Timber

/**
 * Transcribes a recording in two tiers, a live pass and a consolidation pass, each holding its own
 * WhisperContext and guarded by separate mutexes.
 */
class StreamingTranscriptionEngine(
    private val context: Context,
    private val recorder: AudioRecorder,
    private val settingsManager: SettingsPreferencesManager,
    private val modelRepository: WorkingModelRepository,
    private val segmentDao: TranscriptSegmentDao,
    private val noteWriter: PolishedNoteWriter,
    private val scope: CoroutineScope,
    private val segmenter: StreamingSegmenter = StreamingSegmenter(),
) {

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    val metrics = LiveTierMetrics()

    private val liveMutex = Mutex()
    private val consolidationMutex = Mutex()
    private val rowMutex = Mutex()
    private val noteMutex = Mutex()
    private val lifecycleMutex = Mutex()

    private var sessionId: String = ""
    private var model: WhisperModel = AvailableModels.defaultModel
    private var language: String = "auto"
    private var liveLanguage: String = "en"
    /**
     * CopyOnWriteArrayList lets count and other iterations work on a snapshot while other
     * coroutines add or remove passages, without ConcurrentModificationException.
     */
    private val segments = CopyOnWriteArrayList<Segment>()

    private var sessionDir: File? = null
    private var cutJob: Job? = null
    private var liveJob: Job? = null
    private var consolidationJob: Job? = null
    @Volatile private var liveContext: WhisperContext? = null
    @Volatile private var consolidationContext: WhisperContext? = null
    @Volatile private var consolidationModelFile: String? = null
    @Volatile private var liveGeneration = 0
    @Volatile private var polishNoteId: String? = null
    @Volatile private var polishedUpTo = 0

    // @Volatile: read and written from several coroutines without a common lock.
    @Volatile private var segmentStart = 0
    @Volatile private var liveWindowStart = 0
    @Volatile private var carryStart: Int? = null
    @Volatile private var recordingFinished = false
    /**
     * Passages waiting for the consolidation pass. The queue is thread-safe, so offer and poll
     * need no lock.
     */
    private val pendingConsolidation = ConcurrentLinkedQueue<Segment>()
    // The live-tier hypothesis of the current passage.
    @Volatile private var liveSettled = ""
    // Raw live hypothesis of the window in progress.
    @Volatile private var liveWindowText = ""
    private val agreement = LiveAgreement()
    // Term corrections applied to the transcribed text.
    @Volatile private var termRules: List<TermRule> = emptyList()

    /**
     * The count of pending passages is taken before segments.clear(), which would make it zero.
     * State then returns to a fresh State(), while the note keeps its live text.
     */
    private suspend fun abandonPolish() {
        cutJob?.cancel(); liveJob?.cancel(); consolidationJob?.cancel()
        stopLivePass(); stopConsolidationPass()
        val dropped = segments.count { it.pendingInNote }
        clearSession()
        segments.clear()
        pendingConsolidation.clear()
        _state.value = State()
        Timber.i("STREAMING: gave up $dropped passages, the note keeps its live text")
    }

    companion object {
        private const val AUTO_LANGUAGE = "auto"
        private const val CONSOLIDATION_IDLE_MS = 200L
        private const val CUT_POLL_MS = 250L

        const val LIVE_MODEL_FILE = "ggml-tiny.bin"
        private const val LIVE_POLL_MS = 400L
        private const val LIVE_AUDIO_CTX = 384
        private const val LIVE_THREADS = 2
        private const val LIVE_WINDOW_SECONDS = 6
        private const val LIVE_DUTY_WHEN_BEHIND = 3L
        private const val LIVE_SLOW_DOWN_QUEUE = 2
        private const val MIN_LIVE_SAMPLES = 8000
        private const val MAX_PHRASE_REPEAT = 3
        private const val MIN_BLOCKS_TO_JUDGE = 50
        private const val MIN_VOICED_FRACTION = 0.02f
        private const val PROMPT_CHARS = 200
        private const val SESSION_ROOT = "streaming"
        private const val NERD_ROOT = "nerd"

        // Bracketed or parenthesised markers of up to 60 characters, such as "[music]".
        private val NON_SPEECH_MARKER = Regex("\\[[^\\]]{0,60}\\]|\\([^)]{0,60}\\)")
        /**
         * Matches only runs of two or more whitespace characters, so single spaces are left alone.
         * WHITESPACE below also matches a single character.
         */
        private val REPEATED_SPACE = Regex("\\s{2,}")
        private val WHITESPACE = Regex("\\s+")
    }

}

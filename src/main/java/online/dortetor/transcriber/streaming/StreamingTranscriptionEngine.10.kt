package online.dortetor.transcriber.streaming

import android.content.Context
import com.whispercpp.whisper.WhisperContext
import com.whispercpp.whisper.WhisperCpuConfig
import kotlin.ranges.coerceAtLeast
import kotlin.text.Regex
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import online.dortetor.transcriber.audio.AudioRecorder
import timber.log.Timber

class StreamingTranscriptionEngine(
    private val context: Context,
    private val recorder: AudioRecorder,
    private val scope: CoroutineScope,
) {
    private val _state = MutableStateFlow(State())

    private val liveMutex = Mutex()
    private val consolidationMutex = Mutex()
    private val rowMutex = Mutex()
    private val lifecycleMutex = Mutex()

    @Volatile private var liveContext: WhisperContext? = null
    @Volatile private var consolidationContext: WhisperContext? = null
    @Volatile private var consolidationModelFile: String? = null
    private var sessionId = ""

    private var liveJob: Job? = null
    private var cutJob: Job? = null
    private var consolidationJob: Job? = null

    /** Sample index where the current live segment begins. */
    @Volatile private var segmentStart = 0

    /** Set once recording stopped. */
    @Volatile private var recordingFinished = false

    suspend fun release(keepSession: Boolean) = withContext(Dispatchers.IO) {
        cutJob?.cancel()
        liveJob?.cancel()
        consolidationJob?.cancel()
        stopLivePass()
        stopConsolidationPass()
        // Releasing under liveMutex waits for any current holder of the lock, so the context is
        // not freed while a block guarded by it still runs.
        liveMutex.withLock {
            liveContext?.release()
            liveContext = null
        }
        consolidationMutex.withLock {
            consolidationContext?.release()
            consolidationContext = null
            consolidationModelFile = null
        }
        if (!keepSession && sessionId.isNotEmpty()) {
            clearSession()
        }
        _state.value = State()
        Timber.d("STREAMING: released (keepSession=$keepSession)")
    }

    suspend fun start(): Boolean = withContext(Dispatchers.IO) {
        lifecycleMutex.withLock { startLocked() }
    }

    suspend fun stopAndSnapshot(): Snapshot? = withContext(Dispatchers.IO) {
        if (!_state.value.active) return@withContext null
        // Cancel the cutter BEFORE reading the tail: a cut racing the final read would
        // steal the remaining audio.
        cutJob?.cancelAndJoin()
        // Stop the live tier, then cut the remaining audio as the last segment.
        liveJob?.cancel()
        stopLivePass()
        // Joined so the live pass has fully ended before the sample count is read and the tail is
        // cut.
        liveJob?.join()
        val total = recorder.sampleCount
        // Cut only when audio arrived after the current segment start; an empty tail adds no
        // segment.
        if (total > segmentStart) {
            cutSegment(total, capped = false)
        }
        recordingFinished = true
        val result = rowMutex.withLock { buildSnapshot() }
        _state.update { it.copy(transcriptVisible = result.provisionalSegments > 0) }
        publishState()
        Timber.i("STREAMING: snapshot ${result.segments} segments, " +
            "${result.provisionalSegments} still provisional, ${result.text.length} characters")
        result
    }

    companion object {
        /** Threads for consolidation: two fewer than preferred, at least two. */
        private val CONSOLIDATION_THREADS: Int
            get() = (WhisperCpuConfig.preferredThreadCount - 2).coerceAtLeast(2)

        /**
         * Only brackets holding uppercase letters, underscores and spaces match; "[music]" or
         * "[2]" stay in the text.
         */
        private val NON_SPEECH_MARKER = Regex("""\[[A-Z_ ]+\]""")
        private val REPEATED_SPACE = Regex("""\s+""")
        private val WHITESPACE = Regex("""\s+""")

        /** Strips Whisper non-speech annotations and normalizes spacing. */
        internal fun cleanTranscript(text: String): String {
            // Markers become a space rather than nothing, so "Hi[MUSIC]there" yields "Hi there",
            // not "Hithere".
            val withoutMarkers = NON_SPEECH_MARKER.replace(text, " ")
            return REPEATED_SPACE.replace(withoutMarkers, " ").trim()
        }

        /**
         * Detects Whisper's degenerate output: the same token/phrase repeated
         * back-to-back. True when a group of up to four words repeats more than
         * three times in a row.
         */
        internal fun isRepetitionLoop(text: String): Boolean {
            val words = text.split(WHITESPACE).filter { it.isNotBlank() }
            // Fewer than six words never count as a loop, even four identical ones.
            if (words.size < 6) return false
            // Groups are compared only at offsets that are multiples of n, so in "go go go go home
            // now" the n=1 pass reaches run 4 at the fourth "go" and returns true.
            for (n in 1..4) {
                var run = 1
                var i = n
                while (i + n <= words.size) {
                    val sameAsPrevious = (0 until n).all { words[i + it].equals(words[i - n + it], ignoreCase = true) }
                    run = if (sameAsPrevious) run + 1 else 1
                    if (run > 3) return true
                    i += n
                }
            }
            return false
        }

        /**
         * Both blank gives an empty string; otherwise the parts are trimmed and joined by one
         * space.
         */
        internal fun joinSpoken(head: String, tail: String): String = when {
            head.isBlank() -> tail.trim()
            tail.isBlank() -> head.trim()
            else -> "${head.trim()} ${tail.trim()}"
        }
    }
}

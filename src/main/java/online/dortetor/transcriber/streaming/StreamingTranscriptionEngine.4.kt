package online.dortetor.transcriber.streaming

import com.whispercpp.whisper.WhisperContext
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import online.dortetor.transcriber.audio.AudioProcessor
import online.dortetor.transcriber.audio.AudioRecorder
import online.dortetor.transcriber.audio.StreamingWhisperWavWriter
import online.dortetor.transcriber.data.entity.TranscriptSegment
import online.dortetor.transcriber.data.entity.WhisperModel
import timber.log.Timber

/**
 * cutLoop splits the recording into WAV segments queued for consolidation. liveLoop keeps
 * provisional text for the audio after the last cut.
 */
class StreamingTranscriptionEngine {

    private val _state = MutableStateFlow(State())

    private val recorder = AudioRecorder()
    private val segmenter = StreamingSegmenter()
    private val metrics = LiveTierMetrics()
    private val agreement = LiveAgreement()
    private val consolidationMutex = Mutex()

    private lateinit var sessionId: String
    private lateinit var model: WhisperModel
    private lateinit var language: String
    private lateinit var sessionDir: File

    private val segments = CopyOnWriteArrayList<Segment>()
    private val pendingConsolidation = ConcurrentLinkedQueue<Segment>()

    @Volatile private var segmentStart = 0
    @Volatile private var liveWindowStart = 0
    @Volatile private var liveWindowText = ""
    @Volatile private var liveSettled = ""
    @Volatile private var liveGeneration = 0
    @Volatile private var recordingFinished = false
    @Volatile private var consolidationContext: WhisperContext? = null
    @Volatile private var consolidationModelFile: String? = null
    @Volatile private var termRules: List<TermRule> = emptyList()

    internal suspend fun cutLoop() {
        if (!stillRunning() || recordingFinished) return
        delay(CUT_STEP_MS)

        while (true) {
            val available = recorder.sampleCount - segmentStart
            if (available >= MIN_SEGMENT_SAMPLES) {
                val rms = recorder.blockRmsRange(segmentStart / RMS_BLOCK_SAMPLES)
                if (rms.isNotEmpty()) {
                    val cut = segmenter.cutLength(rms)
                    if (cut != -1) {
                        val endSample = segmentStart + cut
                        // A cut reaching maxSegmentSamples is flagged as capped rather than ended
                        // at a pause.
                        cutSegment(endSample, capped = cut >= segmenter.maxSegmentSamples)
                    }
                }
            }
            if (!stillRunning() || recordingFinished) return
            delay(CUT_STEP_MS)
        }
    }

    private suspend fun cutSegment(endSample: Int, capped: Boolean) {
        val startSample = segmentStart
        if (endSample <= startSample) return

        val provisional = joinSpoken(liveSettled, liveWindowText).trim()
        // The index is read before the add, so the fourth segment gets index 3 and file
        // "seg_0003.wav".
        val index = segments.size
        val audioFile = String.format(AUDIO_FILE_FORMAT, index)
        val row = TranscriptSegment(
            sessionId = sessionId,
            segmentIndex = index,
            startSample = startSample,
            endSample = endSample,
            status = "PENDING",
            text = provisional,
            audioChunkFile = audioFile,
            modelUsed = model.name,
            detectedLanguage = language
        )
        val segment = Segment(row, capped)
        segments.add(segment)

        val samples = recorder.range(startSample, endSample)
        // A failed write is logged, not rethrown; the segment is still queued for consolidation.
        val wrote = try {
            StreamingWhisperWavWriter(File(sessionDir, audioFile)).apply {
                writeFloatSamples(samples)
                finalizeHeader()
            }
            true
        } catch (error: Throwable) {
            Timber.e(error, "STREAMING: cannot write segment audio $audioFile")
            false
        }

        // Without a written audio file the row keeps no file name.
        persist(segment) { current ->
            if (wrote) current else current.copy(audioChunkFile = null)
        }

        // These resets run only after the row is persisted, so the provisional text taken above
        // still held the live text for this range.
        segmentStart = endSample
        liveSettled = ""
        liveWindowText = ""
        liveWindowStart = endSample
        // Bumping the generation makes any live pass already in flight discard its result.
        liveGeneration++

        pendingConsolidation.add(segment)
        publishState()
        Timber.i(
            "STREAMING: cut segment $index ${(endSample - startSample) / SAMPLE_RATE}s " +
                "queue=${pendingConsolidation.size}"
        )
    }

    private suspend fun <T> db(block: () -> T): T {
        return withContext(Dispatchers.IO) { block() }
    }

    private fun forgetDisplayedText() {
        _state.update { it.copy(displayText = "", consolidatedText = "") }
    }

    private suspend fun freeConsolidation() {
        // Release and clearing happen under consolidationMutex, so other holders of this lock
        // never see a released context still set.
        consolidationMutex.withLock {
            consolidationContext?.release()
            consolidationContext = null
            consolidationModelFile = null
        }
    }

    private fun isSilent(row: TranscriptSegment, raw: FloatArray): Boolean {
        val rms = recorder.blockRmsRange(
            row.startSample / RMS_BLOCK_SAMPLES,
            row.endSample / RMS_BLOCK_SAMPLES
        )
        // 50 blocks is 8000 samples (0.5 s). A shorter range falls back to detectSilence on the
        // raw samples.
        if (rms.size >= SILENCE_MIN_BLOCKS) {
            // The segment counts as silent when under 2% of its blocks are voiced.
            return segmenter.voicedFraction(rms) < SILENCE_MAX_VOICED_FRACTION
        }
        return AudioProcessor.detectSilence(raw)
    }

    // End of the last voiced RMS block in the range, in ms, or -1 when none is voiced.
    private fun lastVoicedMs(fromSample: Int, toSample: Int): Long {
        val firstBlock = fromSample / RMS_BLOCK_SAMPLES
        val rms = recorder.blockRmsRange(
            firstBlock,
            toSample / RMS_BLOCK_SAMPLES
        )
        for (i in rms.indices.reversed()) {
            if (rms[i] > VOICED_RMS_THRESHOLD) {
                // This is the end of the voiced block, not its start. With firstBlock 100 and i =
                // 4 it is 105 * 160 = 16800 samples, which is 1050 ms. The Long keeps the ms
                // product from overflowing Int.
                val voicedEndSample = (firstBlock + i + 1).toLong() * RMS_BLOCK_SAMPLES
                return voicedEndSample * 1000L / SAMPLE_RATE
            }
        }
        return -1L
    }

    internal suspend fun liveLoop() {
        var tick = 0L
        while (stillRunning() && !recordingFinished) {
            delay(LIVE_TICK_MS)
            tick++

            // With a consolidation backlog the live pass is duty-cycled and
            // runs only every third tick; below that backlog it runs every tick.
            val backlog = pendingConsolidation.size
            // With a backlog of 2 or more, only ticks 3, 6, 9, … run a pass.
            if (backlog >= LIVE_DEGRADE_BACKLOG && tick % LIVE_DEGRADE_MOD != 0L) {
                metrics.dutyCycledPass(backlog)
                continue
            }

            val total = recorder.sampleCount
            val buffered = total - liveWindowStart
            if (buffered < LIVE_MIN_SAMPLES) continue
            // More than 96000 samples (6 s) since the window start caps this pass at 6 s. The
            // window then advances by exactly that much, and the rest waits for later ticks.
            val rolling = buffered > LIVE_WINDOW_SAMPLES
            val limit = if (rolling) liveWindowStart + LIVE_WINDOW_SAMPLES else total
            val raw = recorder.range(liveWindowStart, limit)
            if (raw.size < LIVE_MIN_SAMPLES) continue

            // A silent window gets no pass; a full one rolls on.
            if (AudioProcessor.detectSilence(raw)) {
                metrics.skippedPass("silence", samplesToMs(limit))
                if (rolling) {
                    liveWindowStart += LIVE_WINDOW_SAMPLES
                    liveWindowText = ""
                    agreement.reset()
                }
                continue
            }
            val window = AudioProcessor.processSegmentForWhisper(raw)
            val lastVoiced = lastVoicedMs(liveWindowStart, limit)
            val generation = liveGeneration

            val startedAt = System.currentTimeMillis()
            // A null pass skips the tick without touching the live text.
            val rawText = runLivePass(window) ?: continue
            val latency = System.currentTimeMillis() - startedAt
            // A cut during the pass bumps liveGeneration and resets the window, so this text
            // belongs to audio already handed to a segment and is dropped.
            if (generation != liveGeneration) continue
            val text = UserTermRules.apply(cleanTranscript(rawText), termRules)
            if (isRepetitionLoop(text)) {
                Timber.w("STREAMING: live pass dropped, decoder loop")
                metrics.skippedPass("loop", samplesToMs(limit))
                continue
            }

            if (rolling) {
                // A rolled window's agreed text is appended to the settled text and is not revised
                // again.
                liveSettled = joinSpoken(liveSettled, agreement.onRoll(text))
                liveWindowStart += LIVE_WINDOW_SAMPLES
                liveWindowText = ""
            } else {
                liveWindowText = agreement.onPass(text)
            }
            publishProvisional()
            metrics.pass(
                windowMs = latency,
                windowStartMs = samplesToMs(liveWindowStart),
                windowEndMs = samplesToMs(limit),
                displayText = _state.value.displayText,
                consolidatedChars = _state.value.consolidatedText.length,
                lastVoicedAtMs = lastVoiced,
                backlog = backlog
            )
        }
    }

    companion object {
        private const val AUDIO_FILE_FORMAT = "seg_%04d.wav"

        private const val SAMPLE_RATE = 16000
        /**
         * 160 samples at 16 kHz make 10 ms RMS blocks.
         */
        private const val RMS_BLOCK_SAMPLES = 160
        private const val VOICED_RMS_THRESHOLD = 0.012f

        private const val CUT_STEP_MS = 250L
        /**
         * One second at 16 kHz.
         */
        private const val MIN_SEGMENT_SAMPLES = 16000

        private const val LIVE_TICK_MS = 400L
        private const val LIVE_MIN_SAMPLES = 8000
        private const val LIVE_WINDOW_SAMPLES = 96000
        // Backlog at which the live pass is duty-cycled, and its period.
        private const val LIVE_DEGRADE_BACKLOG = 2
        private const val LIVE_DEGRADE_MOD = 3L

        private const val SILENCE_MIN_BLOCKS = 50
        private const val SILENCE_MAX_VOICED_FRACTION = 0.02f
    }
}

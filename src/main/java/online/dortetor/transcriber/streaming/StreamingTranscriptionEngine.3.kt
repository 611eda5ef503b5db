package online.dortetor.transcriber.streaming

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import online.dortetor.transcriber.audio.AudioProcessor
import online.dortetor.transcriber.audio.WavFileReader
import online.dortetor.transcriber.data.entity.WhisperModel
import timber.log.Timber

class StreamingTranscriptionEngine(
    private val context: Context,
    @Volatile private var termRules: List<TermRule>,
    private val metrics: LiveTierMetrics
) {
    private val pendingConsolidation = ConcurrentLinkedQueue<Segment>()
    private val segments = CopyOnWriteArrayList<Segment>()

    /** Rewind target for the next consolidation pass: the previous (capped) pass
     *  stopped mid-segment, so its tail is covered by decoding from here instead
     *  of from segment start. Touched only by the single consolidation loop. */
    @Volatile private var carryStart: Int? = null

    private val _state = MutableStateFlow(State())

    private var language = "nb"

    /** Set once recording ends. The loop drains what is pending, then returns. */
    @Volatile private var recordingFinished = false

    private suspend fun consolidate(segment: Segment) {
        val row = segment.row
        // Locked rows keep the text they already have.
        if (row.isLocked || segment.locked) {
            // Prefers the consolidated text and falls back to the provisional one.
            val final = row.consolidatedText ?: row.provisionalText
            segment.consolidated = final
            markDone(segment, final)
            return
        }
        val startedMs = System.currentTimeMillis()

        // Rewind a capped predecessor's tail so it is decoded with this segment.
        val carry = carryStart
        // A carry later than this segment's start is ignored. Decoding begins at whichever sample
        // comes first.
        val decodeStart = carry?.coerceAtMost(row.startSample) ?: row.startSample
        // Cleared before decoding, so a rewind serves one pass only, even if that pass fails or
        // finds silence.
        carryStart = null

        val raw = segmentAudio(row, decodeStart)
        if (raw == null) {
            Timber.e("STREAMING: no audio for segment ${row.segmentIndex}")
            markFailed(segment)
            return
        }
        if (isSilent(row, raw)) {
            // Nothing was said; the segment is consolidated to empty.
            segment.consolidated = ""
            markDone(segment, "")
            Timber.i("STREAMING: segment ${row.segmentIndex} is silent, skipped")
            return
        }

        val samples = AudioProcessor.processSegmentForWhisper(raw)
        persist(segment) { it.copy(consolidateStatus = "RUNNING") }

        val prompt = withTermBias(consolidatedTail())
        val transcription = runConsolidationPass(samples, prompt, language)
        val elapsedMs = System.currentTimeMillis() - startedMs
        // Samples are 16 kHz.
        val audioMs = samples.size * 1000L / 16000L
        val decoded = transcription?.text

        if (transcription != null && segment.capped) {
            // The pass decoded only a prefix (model cap). The next pass rewinds to
            // where this one stopped, provided that lies more than a second past
            // the decode start and at least half a second before the segment end.
            val rewindSample = (transcription.lastEndMs * 16000L / 1000).toInt() + decodeStart
            // Example: decodeStart 32000 and lastEndMs 20000 give 320000 + 32000 = 352000. That is
            // kept only if it is above 48000 and below endSample - 8000; otherwise there is no
            // rewind.
            carryStart = if (rewindSample > decodeStart + 16000 && rewindSample < row.endSample - 8000) {
                Timber.i(
                    "STREAMING: segment ${row.segmentIndex} decoded to " +
                        "${transcription.lastEndMs}ms of ${audioMs}ms, next pass rewinds"
                )
                rewindSample
            } else {
                null
            }
        }

        if (decoded == null) {
            Timber.e("STREAMING: segment ${row.segmentIndex} failed after ${elapsedMs}ms")
            markFailed(segment)
            _state.update {
                it.copy(error = "segment ${row.segmentIndex} failed")
            }
            return
        }
        // An edit that landed while this pass ran wins.
        if (segment.locked) {
            Timber.i("STREAMING: segment ${row.segmentIndex} was edited, pass dropped")
            return
        }

        val text = UserTermRules.apply(cleanTranscript(decoded), termRules)
        segment.consolidated = text
        markDone(segment, text)
        metrics.consolidationPass(
            segmentIndex = row.segmentIndex,
            computeMs = elapsedMs,
            consolidated = segments.count { it.consolidated != null },
            total = segments.size
        )
        // Zero-length audio reports 0 instead of dividing by zero. For example, 1500 ms of compute
        // over 3000 ms of audio gives 0.50.
        val rtf = if (audioMs > 0) elapsedMs.toFloat() / audioMs else 0f
        Timber.i(
            "STREAMING: consolidated segment ${row.segmentIndex} " +
                "audio=${audioMs}ms compute=${elapsedMs}ms rtf=%.2f".format(rtf)
        )
    }

    /**
     * Transcribes a saved audio file with the given model in one consolidation
     * pass. Returns "" for silence and null when the audio or model is unavailable
     * or the pass fails.
     */
    private suspend fun consolidateFile(
        audio: File,
        recoveryModel: WhisperModel,
        languageCode: String,
        prompt: String
    ): String? {
        val pcm = WavFileReader.readWavFile(audio) ?: return null
        // Empty audio counts as unavailable, not as silence.
        if (pcm.isEmpty()) return null
        // Silence is detected before the model is loaded, so a silent file never loads it.
        if (AudioProcessor.detectSilence(pcm)) return ""
        val samples = AudioProcessor.processSegmentForWhisper(pcm)
        val path = modelFile(recoveryModel) ?: return null
        if (!loadConsolidation(path)) return null
        return runConsolidationPass(
            samples = samples,
            prompt = prompt,
            languageCode = languageCode
        )?.text
    }

    private fun consolidatedSoFar(): String =
        segments.mapNotNull { it.consolidated }.fold("") { acc, part ->
            joinSpoken(acc, part)
        }.trim()

    private fun consolidatedTail(): String? =
        consolidatedSoFar().takeIf { it.isNotEmpty() }?.takeLast(200)

    private suspend fun consolidationLoop() {
        while (stillRunning()) {
            val segment = pendingConsolidation.poll()
            if (segment == null) {
                // The queue is checked again after the flag, so a segment queued just before
                // recording ended is still drained rather than dropped.
                if (recordingFinished && pendingConsolidation.isEmpty()) break
                delay(200)
                continue
            }
            consolidate(segment)
        }
    }

    private fun copyFromAssets(fileName: String): Boolean {
        return try {
            // An existing copy of the file is overwritten. Any failure, including a missing asset,
            // returns false.
            val dest = File(context.filesDir, "models").apply { mkdirs() }
            context.assets.open("models/$fileName").use { input ->
                FileOutputStream(File(dest, fileName)).use { output -> input.copyTo(output) }
            }
            true
        } catch (e: Throwable) {
            Timber.e(e, "STREAMING: cannot copy $fileName from assets")
            false
        }
    }
}

package online.dortetor.transcriber.streaming

import android.content.Context
import com.whispercpp.whisper.WhisperContext
import com.whispercpp.whisper.WhisperCpuConfig
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import online.dortetor.transcriber.audio.AudioProcessor
import online.dortetor.transcriber.audio.AudioRecorder
import online.dortetor.transcriber.audio.StreamingWhisperWavWriter
import online.dortetor.transcriber.audio.WavFileReader
import online.dortetor.transcriber.data.dao.TranscriptSegmentDao
import online.dortetor.transcriber.data.entity.AvailableModels
import online.dortetor.transcriber.data.entity.TranscriptSegment
import online.dortetor.transcriber.data.entity.WhisperModel
import online.dortetor.transcriber.data.repository.WorkingModelRepository
import online.dortetor.transcriber.transcription.LanguageModelSupport
import online.dortetor.transcriber.ui.settings.SettingsPreferencesManager
import timber.log.Timber

/**
 * Transcribes a recording in two tiers, a live pass and a consolidation pass, each holding its own
 * WhisperContext and guarded by separate mutexes.
 *
 * cutLoop splits the recording into WAV segments queued for consolidation. liveLoop keeps
 * provisional text for the audio after the last cut.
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

    /** One slot in the live transcript's segment list. */
    data class LiveSegment(
        val id: String,
        val index: Int,
        val text: String,
        val isProvisional: Boolean,
        val isEdited: Boolean,
    )

    data class Recovered(
        val sessionId: String,
        val text: String,
        val modelName: String,
        val recoveredSegments: Int,
        val lostSegments: Int,
    )

    private class Segment(row: TranscriptSegment, val capped: Boolean) {
        @Volatile var consolidated: String? = null
        @Volatile var failed: Boolean = false
        @Volatile var locked: Boolean = false
        /** The consolidation still has to be applied to the note. */
        @Volatile var pendingInNote: Boolean = false
        @Volatile var row: TranscriptSegment = row
        @Volatile var textInNote: String = ""

        /** Start offset of this segment's text in the note; -1 until placed. */
        @Volatile var noteStart: Int = -1
    }

    data class State(
        val active: Boolean = false,
        val consolidatedText: String = "",
        val provisionalText: String = "",
        val liveSegments: List<LiveSegment> = emptyList(),
        val tailText: String = "",
        val segmentsTotal: Int = 0,
        val segmentsConsolidated: Int = 0,
        val polishing: Boolean = false,
        val liveTierRunning: Boolean = false,
        val error: String? = null,
        val transcriptVisible: Boolean = false,
    ) {
        /** Consolidated and provisional text joined into one view. */
        val displayText: String get() = StreamingTranscriptionEngine.joinSpoken(consolidatedText, provisionalText)

        /** Segments not yet consolidated, never negative. */
        val segmentsRemaining: Int get() = (segmentsTotal - segmentsConsolidated).coerceAtLeast(0)
    }

    data class Snapshot(
        val text: String,
        val modelName: String,
        val segments: Int,
        val provisionalSegments: Int,
    ) {
        /**
         * Whitespace-only text counts as empty, whatever the segment counts say.
         */
        val isEmpty: Boolean get() = text.isBlank()
    }

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    val metrics = LiveTierMetrics()

    /**
     * Separate locks keep live loading, consolidation loading and note edits from blocking one
     * another; a live pass and a consolidation pass can run at the same time, while each
     * context handles only one pass at a time.
     */
    private val liveMutex = Mutex()
    private val consolidationMutex = Mutex()
    /** Guards every segment-row read-modify-write chain; see [Segment]. */
    private val rowMutex = Mutex()
    /** The note text is read and written under this lock. */
    private val noteMutex = Mutex()
    /** Serializes session start, stop and recovery. */
    private val lifecycleMutex = Mutex()
    /** Guards the live text fields and the live window start against a cut landing mid-update. */
    private val liveTextMutex = Mutex()

    private var sessionId: String = ""
    private var model: WhisperModel = AvailableModels.getDefaultModel()
    /** Transcription language code from the settings; "auto" when the user left it to detection. */
    private var language: String = "auto"
    /** The live tier's language: the device language when the setting is "auto". */
    private var liveLanguage: String = "en"
    /**
     * CopyOnWriteArrayList lets count and other iterations work on a snapshot while other
     * coroutines add or remove passages, without ConcurrentModificationException.
     */
    private val segments = CopyOnWriteArrayList<Segment>()

    /** This session's working directory under streaming/. */
    private var sessionDir: File? = null
    private var cutJob: Job? = null
    private var liveJob: Job? = null
    private var consolidationJob: Job? = null
    @Volatile private var liveContext: WhisperContext? = null
    @Volatile private var consolidationContext: WhisperContext? = null
    @Volatile private var consolidationModelFile: String? = null
    /** Bumping the generation makes any live pass already in flight discard its result. */
    @Volatile private var liveGeneration = 0
    /** In-note polishing state, per session. Null is plain mode: no note, no writes. */
    @Volatile private var polishNoteId: String? = null
    @Volatile private var polishedUpTo = 0

    // @Volatile: read and written from several coroutines without a common lock.
    /** Sample index where the current live segment begins. */
    @Volatile private var segmentStart = 0
    /** Recording-relative start of the live tier's current window. */
    @Volatile private var liveWindowStart = 0
    /** Rewind target for the next consolidation pass: the previous (capped) pass
     *  stopped mid-segment, so its tail is covered by decoding from here instead
     *  of from segment start. Touched only by the single consolidation loop. */
    @Volatile private var carryStart: Int? = null
    /** Set once recording ends. The loop drains what is pending, then returns. */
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
    private val agreement = LiveAgreement()   // reset on every new session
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
                expected = segment.textInNote,
                hint = segment.noteStart,
                replacement = consolidated,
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
                    it.copy(status = "POLISHED", isLocked = true)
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
                        status = "POLISHED",
                        charStart = patch.start,
                        charEnd = patch.end,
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
        persist(segment) { it.copy(status = "RUNNING") }

        val prompt = withTermBias(consolidatedTail())
        val transcription = runConsolidationPass(samples, prompt, language)
        val elapsedMs = System.currentTimeMillis() - startedMs
        // Samples are 16 kHz.
        val audioMs = samples.size * 1000L / SAMPLE_RATE
        val decoded = transcription?.text

        if (transcription != null && segment.capped) {
            // The pass decoded only a prefix (model cap). The next pass rewinds to
            // where this one stopped, provided that lies more than a second past
            // the decode start and at least half a second before the segment end.
            val rewindSample = (transcription.lastEndMs * SAMPLE_RATE / 1000).toInt() + decodeStart
            // Example: decodeStart 32000 and lastEndMs 20000 give 320000 + 32000 = 352000. That is
            // kept only if it is above 48000 and below endSample - 8000; otherwise there is no
            // rewind.
            carryStart = if (rewindSample > decodeStart + SAMPLE_RATE && rewindSample < row.endSample - 8000) {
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
            millis = elapsedMs,
            done = segments.count { it.consolidated != null },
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
        prompt: String?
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
            language = languageCode
        )?.text
    }

    private fun consolidatedSoFar(): String =
        segments.mapNotNull { it.consolidated }.fold("") { acc, part ->
            joinSpoken(acc, part)
        }.trim()

    private fun consolidatedTail(): String? =
        consolidatedSoFar().takeIf { it.isNotEmpty() }?.takeLast(PROMPT_CHARS)

    internal suspend fun consolidationLoop() {
        while (stillRunning()) {
            val segment = pendingConsolidation.poll()
            if (segment == null) {
                // The queue is checked again after the flag, so a segment queued just before
                // recording ended is still drained rather than dropped.
                if (recordingFinished && pendingConsolidation.isEmpty()) break
                delay(CONSOLIDATION_IDLE_MS)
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
            File(context.filesDir, "models/$fileName").delete()
            false
        }
    }

    internal suspend fun cutLoop() {
        if (!stillRunning() || recordingFinished) return
        delay(CUT_STEP_MS)

        while (true) {
            val available = recorder.getSampleCount() - segmentStart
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
            provisionalText = provisional,
            audioFileName = audioFile,
            modelName = model.name,
            languageCode = language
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
            if (wrote) current else current.copy(audioFileName = null)
        }

        // These resets run only after the row is persisted, so the provisional text taken above
        // still held the live text for this range.
        liveTextMutex.withLock {
            segmentStart = endSample
            liveSettled = ""
            liveWindowText = ""
            liveWindowStart = endSample
            // Bumping the generation makes any live pass already in flight discard its result.
            liveGeneration++
        }

        pendingConsolidation.add(segment)
        publishState()
        Timber.i(
            "STREAMING: cut segment $index ${(endSample - startSample) / SAMPLE_RATE}s " +
                "queue=${pendingConsolidation.size}"
        )
    }

    /** Runs one database call on IO; a failure is logged and yields null. */
    private suspend fun <T> db(block: () -> T): T? {
        return withContext(Dispatchers.IO) { DbCall(block).call() }
    }

    private fun forgetDisplayedText() {
        _state.update { it.copy(provisionalText = "", consolidatedText = "") }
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

            val total = recorder.getSampleCount()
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

            val fresh = liveTextMutex.withLock {
                // Checked again under the lock, so a cut cannot land between this check and the writes.
                if (generation != liveGeneration) return@withLock false
                if (rolling) {
                    // A rolled window's agreed text is appended to the settled text and is not revised
                    // again.
                    liveSettled = joinSpoken(liveSettled, agreement.onRoll(text))
                    liveWindowStart += LIVE_WINDOW_SAMPLES
                    liveWindowText = ""
                } else {
                    liveWindowText = agreement.onPass(text)
                }
                true
            }
            if (!fresh) continue
            publishProvisional()
            metrics.pass(
                passMillis = latency,
                windowFromMs = samplesToMs(liveWindowStart),
                windowToMs = samplesToMs(limit),
                visible = _state.value.displayText,
                committedChars = _state.value.consolidatedText.length,
                speechStartMs = lastVoiced,
                queueDepth = backlog
            )
        }
    }

    private fun liveSegments(): List<LiveSegment> =
        segments.map {
            LiveSegment(
                id = it.row.id,
                index = it.row.segmentIndex,
                text = (it.consolidated ?: it.row.provisionalText).trim(),
                isProvisional = it.consolidated == null,
                isEdited = it.locked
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
        persist(segment) { it.copy(status = "DONE", consolidatedText = text) }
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
    private suspend fun patchNote(noteId: String, row: TranscriptSegment, consolidated: String): Boolean =
        noteMutex.withLock {
            // A missing note counts as not holding the consolidation.
            val content = noteWriter.readText(noteId) ?: return false
            // A negative charStart is clamped to 0, so the probe starts at the head of the note.
            val patched = NotePolish.replace(
                noteText = content,
                expected = row.provisionalText,
                hint = row.charStart.coerceAtLeast(0),
                replacement = consolidated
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
                provisionalText = pendingText(),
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
                provisionalText = pendingText(),
                tailText = tailText(),
                liveSegments = liveSegments(),
                segmentsConsolidated = segments.count { segment -> segment.consolidated != null },
                segmentsTotal = segments.size,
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
            val segs = (db { segmentDao.forSession(orphan) } ?: emptyList()).sortedWith(SegmentIndexComparator())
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
                if (consolidated != null) {
                    if (consolidated.isNotBlank()) pool.add(consolidated.trim())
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
                if (piece == null) failed++ else if (piece.isNotBlank()) pool.add(UserTermRules.apply(piece.trim(), termRules))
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
        if (_state.value.active) modelFile(model)?.let { loadConsolidation(it) } else freeConsolidation()
        return out
    }

    private suspend fun resolveModel(): WhisperModel {
        val preferred = modelRepository.getSelectedModel()
        // The default model is returned without checking whether it is downloaded.
        if (!modelRepository.isModelDownloaded(preferred)) {
            Timber.w("STREAMING: ${preferred.name} not downloaded, using default")
            return AvailableModels.getDefaultModel()
        } else {
            return preferred
        }
    }

    private suspend fun resumePolish(sessionId: String, noteId: String, segments: List<TranscriptSegment>) {
        val audioDir = File(context.filesDir, "streaming/$sessionId")
        var applied = 0
        var dropped = 0
        for (row in segments) {
            if (!row.isProvisionalInNote) continue
            // Stored consolidated text is reused; otherwise the saved audio is transcribed again.
            // An unknown model or a missing file yields null, and the row counts as dropped.
            val consolidated: String? = row.consolidatedText ?: run {
                val model = AvailableModels.getModelByName(row.modelName)
                val audio = row.audioFileName?.let { File(audioDir, it) }
                if (model == null || audio == null || !audio.exists()) null
                else consolidateFile(audio, model, row.languageCode, withTermBias(null))
            }
            if (consolidated == null) {
                dropped++
                continue
            }
            val polished = UserTermRules.apply(cleanTranscript(consolidated), termRules)
            if (patchNote(noteId, row, polished)) applied++ else dropped++
        }
        // Runs after every row, so dropped rows are deleted along with their audio and are not
        // retried.
        db { segmentDao.deleteSession(sessionId) }
        audioDir.deleteRecursively()
        freeConsolidation()
        Timber.i("STREAMING: resumed polishing note $noteId, $applied segments applied, $dropped dropped")
    }

    private suspend fun runConsolidationPass(
        samples: FloatArray,
        prompt: String?,
        language: String?,
    ): WhisperContext.Transcription? = consolidationMutex.withLock {
        val ctx = consolidationContext ?: return@withLock null
        try {
            ctx.transcribeDetailed(
                samples, language, false,
                null, 0, false,
                prompt, CONSOLIDATION_THREADS,
            )
        } catch (ce: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being logged and turned
            // into a null result by the Throwable catch below.
            throw ce
        } catch (e: Throwable) {
            Timber.e(e, "STREAMING: consolidation pass failed")
            null
        }
    }

    private suspend fun runLivePass(window: FloatArray): String? = liveMutex.withLock {
        val ctx = liveContext ?: return@withLock null
        try {
            ctx.transcribeData(
                window, liveLanguage, false,
                null, LIVE_AUDIO_CTX,
                true, threadsOverride = LIVE_THREADS,
            )
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Throwable) {
            Timber.w(e, "STREAMING: live pass failed")
            null
        }
    }

    // Audio is sampled at 16 kHz.
    private fun samplesToMs(samples: Int): Long {
        // Long arithmetic keeps samples * 1000 from overflowing Int; 48000 samples give 3000 ms.
        return samples * 1000L / SAMPLE_RATE
    }

    private fun segmentAudio(row: TranscriptSegment, from: Int): FloatArray? {
        val live = recorder.range(from, row.endSample)
        // An empty range from the recorder falls back to the segment's saved WAV file.
        if (live.isNotEmpty()) return live
        return row.audioFileName?.let { WavFileReader.readWavFile(File(sessionDir, it)) }
    }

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
            liveTierRunning = liveTierEnabled,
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
        cutJob = scope.launch(Dispatchers.Default) { CutLoopRunner(this@StreamingTranscriptionEngine).run() }
        consolidationJob = scope.launch(Dispatchers.Default) { ConsolidationLoopRunner(this@StreamingTranscriptionEngine).run() }
        if (liveTierEnabled) liveJob = scope.launch(Dispatchers.Default) { LiveLoopRunner(this@StreamingTranscriptionEngine).run() }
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
        fold("") { line, piece -> joinSpoken(line, piece) }.ifEmpty { null }?.takeLast(PROMPT_CHARS)

    /** The settled live words joined with the current window text. */
    private fun tailText(): String = joinSpoken(liveSettled, liveWindowText)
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
                            charStart = noteStart,
                            charEnd = noteEnd,
                        )
                    }
                }
            }
            // The note is polished from here until awaitPolish ends it.
            _state.update { it.copy(polishing = true) }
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
                    consolidatedText = editedTrim,
                    isLocked = true,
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
        rowMutex.withLock {
            db { segmentDao.lock(segmentId, System.currentTimeMillis()) }
            segments.firstOrNull { it.row.id == segmentId }?.let { seg ->
                seg.locked = true
                seg.row = seg.row.copy(isLocked = true)
            }
        }
    }

    // ---- Crash recovery --------------------------------------------------------------------

    /** Recovers orphaned streaming sessions, serialized with the other lifecycle operations. */
    suspend fun recoverOrphanSessions(): List<Recovered> = withContext(Dispatchers.IO) {
        lifecycleMutex.withLock { recoverLocked() }
    }

    suspend fun release(keepSession: Boolean = false) = withContext(Dispatchers.IO) {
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
        val total = recorder.getSampleCount()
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

        /** Threads for consolidation: two fewer than preferred, at least two. */
        private val CONSOLIDATION_THREADS: Int
            get() = (WhisperCpuConfig.preferredThreadCount - 2).coerceAtLeast(2)

        // Bracketed or parenthesised markers of up to 60 characters, such as "[music]".
        private val NON_SPEECH_MARKER = Regex("\\[[^\\]]{0,60}\\]|\\([^)]{0,60}\\)")
        /**
         * Matches only runs of two or more whitespace characters, so single spaces are left alone.
         * WHITESPACE below also matches a single character.
         */
        private val REPEATED_SPACE = Regex("\\s{2,}")
        private val WHITESPACE = Regex("\\s+")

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
                    if (run > MAX_PHRASE_REPEAT) return true
                    i += n
                }
            }
            return false
        }

        /**
         * Joins committed and in-flight text. With committed text empty the provisional text passes
         * through trimmed and without a leading space; otherwise only the words of the provisional
         * text that don't repeat the end of the committed text are appended.
         */
        internal fun joinSpoken(
            consolidatedText: String,
            provisionalText: String,
        ): String {
            // An empty provisional string returns the consolidated text exactly as is, trailing
            // whitespace included; only the branches below trim it.
            if (provisionalText.isEmpty()) return consolidatedText
            val tail = provisionalText.trim()
            if (consolidatedText.isEmpty()) return tail
            // Trailing whitespace on the committed text is removed so exactly one space separates
            // it from the appended words.
            return "${consolidatedText.trimEnd()} ${tail.dropDuplicateWordPrefixWith(consolidatedText)}"
        }

        /**
         * These words minus the leading ones that repeat the last words of [committed]
         * (case and punctuation aside): the longest such overlap is dropped.
         */
        private fun String.dropDuplicateWordPrefixWith(committed: String): String {
            val words = split(WHITESPACE).filter { it.isNotEmpty() }
            val before = committed.split(WHITESPACE).filter { it.isNotEmpty() }
            fun core(word: String) = word.filter { it.isLetterOrDigit() }.lowercase()
            for (n in minOf(words.size, before.size) downTo 1) {
                if ((0 until n).all { core(words[it]) == core(before[before.size - n + it]) }) {
                    return words.drop(n).joinToString(" ")
                }
            }
            return words.joinToString(" ")
        }
    }
}

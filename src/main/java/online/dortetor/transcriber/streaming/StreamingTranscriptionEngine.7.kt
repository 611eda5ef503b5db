package online.dortetor.transcriber.streaming

import android.content.Context
import com.whispercpp.whisper.WhisperContext
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import online.dortetor.transcriber.audio.AudioRecorder
import online.dortetor.transcriber.audio.WavFileReader
import online.dortetor.transcriber.data.dao.TranscriptSegmentDao
import online.dortetor.transcriber.data.entity.AvailableModels
import online.dortetor.transcriber.data.entity.TranscriptSegment
import timber.log.Timber

class StreamingTranscriptionEngine(
    private val context: Context,
    private val segmentDao: TranscriptSegmentDao,
    private val recorder: AudioRecorder
) {

    @Volatile
    private var liveContext: WhisperContext? = null
    @Volatile
    private var consolidationContext: WhisperContext? = null

    private var sessionDir: File? = null
    /**
     * Separate locks let a live pass and a consolidation pass run at the same time, while each
     * context handles only one pass at a time.
     */
    private val liveMutex = Mutex()
    private val consolidationMutex = Mutex()
    private var liveLanguage: String? = null

    @Volatile
    private var termRules: List<TermRule> = emptyList()

    private suspend fun resumePolish(sessionId: String, noteId: String, segments: List<TranscriptSegment>) {
        val audioDir = File(context.filesDir, "streaming/$sessionId")
        var applied = 0
        var dropped = 0
        for (row in segments) {
            if (!row.isProvisionalInNote()) continue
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
                null, 384,
                true, threadsOverride = 2,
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
        return samples * 1000L / 16000
    }

    private fun segmentAudio(row: TranscriptSegment, from: Int): FloatArray? {
        val live = recorder.range(from, row.endSample)
        // An empty range from the recorder falls back to the segment's saved WAV file.
        if (live.isNotEmpty()) return live
        return row.audioFileName?.let { WavFileReader.readWavFile(File(sessionDir, it)) }
    }

}

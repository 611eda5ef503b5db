/*
 * Runs one audio or video import at a time on the IO dispatcher and publishes its stage, overall
 * fraction, message and time estimate through progressState for a progress dialog. isProcessing is
 * the guard: compareAndSet claims it before a job is launched, and handleError, cancelProcessing
 * and resetProgress release it. Each stage's own progress from the processor or the extractor is
 * mapped onto a fixed slice of 0..1. A successful run ends in completeProcessing, which exposes
 * the output through processedFile. Later transcription progress arrives from outside through
 * updateTranscriptionProgress and completeTranscription.
 */
package online.dortetor.transcriber.ui.import_

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import online.dortetor.transcriber.ui.components.ImportedAudioProcessor
import online.dortetor.transcriber.video.VideoAudioExtractor
import online.dortetor.transcriber.video.VideoImportPayload
import online.dortetor.transcriber.video.model.VideoImportProgress
import online.dortetor.transcriber.video.model.VideoImportResult
import online.dortetor.transcriber.video.model.VideoProcessingStage
import timber.log.Timber

/**
 * The Context is used only to reach cacheDir for the temporary WAV file written during video
 * imports.
 */
class ImportProgressViewModel(
    private val context: Context
) : ViewModel() {

    /**
     * Every update replaces the whole value with a copy of the current state, so collectors see
     * each change as one emission.
     */
    private val _progressState = MutableStateFlow(ImportProgressState())
    val progressState: StateFlow<ImportProgressState> = _progressState.asStateFlow()

    /**
     * Becomes true when a request is accepted and stays true after a successful run; only
     * handleError, cancelProcessing and resetProgress set it back to false.
     */
    private val _isProcessing = MutableStateFlow(false)
    val isProcessing: StateFlow<Boolean> = _isProcessing.asStateFlow()

    init {
        // Log when isProcessing state changes
        _isProcessing.onEach { processing ->
            Timber.tag("PROGRESS_DIALOG").d("ImportProgressViewModel: isProcessing changed to $processing")
        }.launchIn(viewModelScope)
    }

    /**
     * Tracks only the most recently launched job; each job's finally block clears it, and so do
     * cancelProcessing and resetProgress.
     */
    private var currentProcessingJob: Job? = null
    /**
     * Created anew for each import from the input's byte length, then asked for
     * estimatedTimeRemaining with each overall fraction.
     */
    private var timeEstimator: ImportTimeEstimator? = null

    /**
     * Set only when a run succeeds; cancelProcessing and resetProgress put it back to null.
     */
    private val _processedFile = MutableStateFlow<File?>(null)
    val processedFile: StateFlow<File?> = _processedFile.asStateFlow()

    fun processImportedAudio(
        importedFile: File,
        processor: online.dortetor.transcriber.ui.components.ImportedAudioProcessor
    ) {
        // compareAndSet makes acceptance atomic: if two calls race, only one flips false to true
        // and launches a job, while the other logs and returns with nothing changed.
        if (!_isProcessing.compareAndSet(false, true)) {
            Timber.tag("PROGRESS_DIALOG").w("Already processing an import, ignoring new request")
            return
        }

        currentProcessingJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                _isProcessing.value = true
                // File.length returns 0 for a missing file, so the estimator can be built with a
                // size of zero.
                timeEstimator = ImportTimeEstimator(importedFile.length())

                _progressState.value = ImportProgressState(
                    stage = ImportStage.LOADING_FILE,
                    progress = 0f,
                    message = "Loading file...",
                    estimatedTimeRemaining = timeEstimator?.getEstimatedTimeRemaining(0f)
                )

                // Each callback update goes through updateProgress; the returned Result then
                // decides between completeProcessing and handleError.
                val result = processor.processImportedAudioWithProgress(importedFile) { progressUpdate ->
                    updateProgress(progressUpdate)
                }

                result.fold(
                    onSuccess = { processedFile ->
                        completeProcessing(processedFile)
                    },
                    onFailure = { error ->
                        handleError(error)
                    }
                )
            } catch (e: Throwable) {
                // Cancellation is rethrown so the coroutine actually stops; reporting it through
                // handleError would put an ERROR state over the reset done by cancelProcessing.
                if (e is CancellationException) throw e
                // The original throwable goes to handleError so its type decides the user message.
                handleError(e)
            } finally {
                // Runs after success, failure and cancellation alike, so the reference never
                // outlives the job.
                currentProcessingJob = null
            }
        }
    }

    fun processVideoFile(
        videoFile: File,
        extractor: VideoAudioExtractor,
        processor: ImportedAudioProcessor
    ) {
        // Delegates to processVideoImport with a payload built from the file and its name.
        processVideoImport(
            payload = VideoImportPayload(videoFile, null, videoFile.name),
            extractor = extractor
        )
    }

    fun processVideoImport(
        payload: VideoImportPayload,
        extractor: VideoAudioExtractor
    ) {
        if (!_isProcessing.compareAndSet(false, true)) {
            Timber.tag("PROGRESS_DIALOG").w("Already processing an import, ignoring new request")
            return
        }

        currentProcessingJob = viewModelScope.launch(Dispatchers.IO) {
            var tempFile: File? = null
            try {
                _isProcessing.value = true
                // When the payload has no local file, the estimator is sized as if the input were
                // 512 MiB (536,870,912 bytes).
                timeEstimator = ImportTimeEstimator(payload.localFile?.length() ?: 512L * 1024L * 1024L) // Estimate based on video size

                _progressState.value = ImportProgressState(
                    stage = ImportStage.LOADING_FILE,
                    progress = 0f,
                    message = "Loading video file...",
                    estimatedTimeRemaining = timeEstimator?.getEstimatedTimeRemaining(0f)
                )

                // tempFile keeps a reference outside the try body so the catch block can delete
                // the partial WAV if a failure or cancellation happens during collect.
                val tempOutputFile = File.createTempFile("video_audio_", ".wav", context.cacheDir).also { tempFile = it }

                // collect suspends until the extractor's flow ends, so the finally block runs only
                // after the last result has been handled.
                extractor.extractAudioToWavFile(payload, tempOutputFile)
                    .collect { result ->
                        when (result) {
                            is VideoImportResult.Progress -> {
                                updateVideoProgress(result.progress)
                            }

                            is VideoImportResult.Success -> {
                                // Video processing complete, the WAV file is ready
                                payload.localFile?.delete()
                                // The local source copy is deleted before the output is published
                                // as processedFile.
                                completeProcessing(result.data)
                            }

                            is VideoImportResult.Error -> {
                                // Clean up temp file on error
                                tempOutputFile.delete()
                                // The extractor's throwable is passed on as is so its type decides the
                                // user-facing text; without one, the message is used.
                                handleError(result.throwable ?: Exception(result.message))
                            }
                        }
                    }
            } catch (e: Throwable) {
                // The file is deleted before the rethrow, so a cancelled import also leaves no
                // partial WAV in the cache.
                tempFile?.delete()
                if (e is CancellationException) throw e
                handleError(e)
            } finally {
                currentProcessingJob = null
            }
        }
    }

    /**
     * Maps a fraction within one stage onto that stage's slice of the overall bar. For example,
     * TRANSCRIBING at 0.5 gives 0.4 + 0.5 × 0.4 = 0.6. The input is clamped first, so values
     * outside 0..1 stop at the slice edges.
     */
    private fun updateProgress(progressUpdate: ImportProgressUpdate) {
        // Update time estimator if duration is available
        progressUpdate.durationMs?.let { duration ->
            timeEstimator?.setDurationMs(duration)
        }

        // Calculate overall progress based on stage and stage progress
        val currentState = _progressState.value
        val stageProgress = progressUpdate.stageProgress.coerceIn(0f, 1f)
        val stage = progressUpdate.stage

        val overallProgress = when (stage) {
            ImportStage.LOADING_FILE -> 0.0f + stageProgress * 0.1f          // 0-10%
            ImportStage.EXTRACTING_AUDIO -> 0.1f + stageProgress * 0.2f      // 10-30%
            ImportStage.CONVERTING_FORMAT -> 0.3f + stageProgress * 0.1f     // 30-40%
            ImportStage.TRANSCRIBING -> 0.4f + stageProgress * 0.4f         // 40-80%
            ImportStage.ENHANCING_TEXT -> 0.8f + stageProgress * 0.15f      // 80-95%
            ImportStage.SAVING_NOTE -> 0.95f + stageProgress * 0.05f           // 95-100%
            ImportStage.COMPLETED -> 1.0f
            ImportStage.ERROR -> currentState.progress // Keep current progress on error
        }

        // copy keeps fields this update does not set, such as errorMessage, from the current
        // state.
        _progressState.value = currentState.copy(
            stage = stage,
            progress = overallProgress.coerceIn(0f, 1f),
            message = progressUpdate.message,
            estimatedTimeRemaining = timeEstimator?.getEstimatedTimeRemaining(overallProgress)
        )

        Timber.tag("IMPORT_PROGRESS").d(
            "stage=$stage overall=${(overallProgress * 100).toInt()}% " +
            "stageProgress=${(stageProgress * 100).toInt()}% " +
            "eta=${_progressState.value.estimatedTimeRemaining}"
        )
    }

    /**
     * Translates extractor stages into ImportStage and uses the same slices as updateProgress for
     * the first four. For example, AUDIO_EXTRACTION at 0.25 gives 0.1 + 0.25 × 0.2 = 0.15.
     */
    private fun updateVideoProgress(progress: VideoImportProgress) {
        val mappedStage = when (progress.stage) {
            VideoProcessingStage.VALIDATION -> ImportStage.LOADING_FILE
            VideoProcessingStage.AUDIO_EXTRACTION -> ImportStage.EXTRACTING_AUDIO
            VideoProcessingStage.AUDIO_CONVERSION -> ImportStage.CONVERTING_FORMAT
            VideoProcessingStage.TRANSCRIPTION -> ImportStage.TRANSCRIBING
            VideoProcessingStage.COMPLETED -> ImportStage.COMPLETED
            VideoProcessingStage.ERROR -> ImportStage.ERROR
        }

        // Calculate overall progress based on video processing stages
        val overallProgress = when (mappedStage) {
            // The else branch only covers ENHANCING_TEXT and SAVING_NOTE, which the mapping above
            // never yields.
            ImportStage.LOADING_FILE -> progress.progress * 0.1f              // 0-10%
            ImportStage.EXTRACTING_AUDIO -> 0.1f + (progress.progress * 0.2f) // 10-30%
            ImportStage.CONVERTING_FORMAT -> 0.3f + (progress.progress * 0.1f) // 30-40%
            ImportStage.TRANSCRIBING -> 0.4f + (progress.progress * 0.4f)     // 40-80%
            ImportStage.COMPLETED -> 1.0f
            ImportStage.ERROR -> _progressState.value.progress
            else -> 0.0f
        }

        _progressState.value = _progressState.value.copy(
            stage = mappedStage,
            progress = overallProgress,
            message = progress.message,
            estimatedTimeRemaining = timeEstimator?.getEstimatedTimeRemaining(overallProgress)
        )
    }

    /**
     * Fills the bar and clears the estimate so the dialog stops showing a remaining time, then
     * publishes the output file.
     */
    private fun completeProcessing(processedFile: File) {
        _progressState.value = _progressState.value.copy(
            stage = ImportStage.COMPLETED,
            progress = 1f,
            message = "File processed successfully",
            estimatedTimeRemaining = null
        )
        _processedFile.value = processedFile
        // _isProcessing is left unchanged here
        Timber.d("Import processing completed, file ready for background transcription: ${processedFile.name}")
    }

    /**
     * Changes only the displayed state; isProcessing and processedFile keep their values.
     */
    fun completeTranscription() {
        _progressState.value = _progressState.value.copy(
            stage = ImportStage.COMPLETED,
            progress = 1f,
            message = "Transcription complete!",
            estimatedTimeRemaining = null
        )
    }

    /**
     * Maps transcription progress onto 0.8..1.0: an input of 0.5 gives 0.8 + 0.5 × 0.2 = 0.9. The
     * same value drives the time estimate, and the stage is reported as TRANSCRIBING.
     */
    fun updateTranscriptionProgress(progress: Float, message: String) {
        val currentState = _progressState.value
        _progressState.value = currentState.copy(
            stage = ImportStage.TRANSCRIBING,
            progress = 0.8f + progress * 0.2f, // 80-100%
            message = message,
            estimatedTimeRemaining = timeEstimator?.getEstimatedTimeRemaining(0.8f + progress * 0.2f)
        )
    }

    /**
     * The last progress fraction is kept so the bar shows where the failure happened. The
     * user-facing text is derived from the throwable by ImportErrorHandler, and releasing
     * isProcessing lets a new import be accepted.
     */
    private fun handleError(error: Throwable) {
        val userMessage = ImportErrorHandler.getUserFriendlyMessage(error)
        _progressState.value = _progressState.value.copy(
            stage = ImportStage.ERROR,
            message = "Processing failed",
            errorMessage = userMessage,
            estimatedTimeRemaining = null
        )
        _isProcessing.value = false
        
        Timber.tag("PROGRESS_DIALOG").e(error, "Import processing failed")
    }

    /**
     * Requests cancellation and resets all state at once, without waiting for the job to finish;
     * the jobs' catch blocks rethrow cancellation instead of reporting it as an error.
     */
    fun cancelProcessing() {
        currentProcessingJob?.cancel()
        _isProcessing.value = false
        _progressState.value = ImportProgressState()
        _processedFile.value = null
        currentProcessingJob = null
        timeEstimator = null
        
        Timber.tag("PROGRESS_DIALOG").d("Import processing cancelled")
    }

    /**
     * Clears the same state as cancelProcessing but does not cancel the job, so a job that is
     * still running keeps running and can still write progress.
     */
    fun resetProgress() {
        _progressState.value = ImportProgressState()
        _isProcessing.value = false
        _processedFile.value = null
        currentProcessingJob = null
        timeEstimator = null
    }

    /**
     * viewModelScope is cancelled when the ViewModel is cleared; this call also resets the exposed
     * state and logs the cancellation.
     */
    override fun onCleared() {
        super.onCleared()
        cancelProcessing()
    }
}

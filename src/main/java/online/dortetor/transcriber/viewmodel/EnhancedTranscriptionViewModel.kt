/*
 * Exposes transcription state to the UI as read-only StateFlows backed by private
 * MutableStateFlows, and drives an EnhancedTranscriptionService whose initialize is launched on
 * creation and again on request. transcribeAudioFile only checks the initialized flag and then
 * resets the result, stage and processing flows. The deprecated blocking path reinitializes the
 * service, runs the transcription with stage callbacks and publishes the result. It then hands a
 * success or failure to the optional AudioRecordingViewModel to be saved with its current audio
 * file name, and autoSaveStatus follows that save from Saving to Success or Error. The service is
 * released when the ViewModel is cleared.
 */
package online.dortetor.transcriber.viewmodel

import android.content.Context
import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import java.io.File

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import online.dortetor.transcriber.transcription.EnhancedTranscriptionData
import online.dortetor.transcriber.transcription.EnhancedTranscriptionService
import online.dortetor.transcriber.transcription.TranscriptionResult

import timber.log.Timber

/**
 * UI-related data for the screen
 */
class EnhancedTranscriptionViewModel(
    context: Context,
    private val audioRecordingViewModel: AudioRecordingViewModel? = null
) : ViewModel() {

    /**
     * Created here with the constructor's context and owned by this ViewModel; onCleared releases
     * it, so nothing should use it after the ViewModel is cleared.
     */
    private val transcriptionService = EnhancedTranscriptionService(context)

    /**
     * Null means there is no result yet, or it was cleared. An Error here can come from a failed
     * service initialization as well as from a failed transcription.
     */
    private val _transcriptionResult = MutableStateFlow<TranscriptionResult<EnhancedTranscriptionData>?>(null)
    val transcriptionResult: StateFlow<TranscriptionResult<EnhancedTranscriptionData>?> = _transcriptionResult.asStateFlow()

    private val _isProcessing = MutableStateFlow(false)
    val isProcessing: StateFlow<Boolean> = _isProcessing.asStateFlow()

    /**
     * Only the blocking path moves this off Idle, through the service's progress callback; every
     * exit of that path sets it back to Idle.
     */
    private val _currentStage = MutableStateFlow(ProcessingStage.Idle)
    val currentStage: StateFlow<ProcessingStage> = _currentStage.asStateFlow()

    /**
     * Both transcription entry points check this flag. Only initializeService's outcome sets it,
     * so it stays false until the first asynchronous initialize returns Success.
     */
    private val _isInitialized = MutableStateFlow(false)
    val isInitialized: StateFlow<Boolean> = _isInitialized.asStateFlow()

    private val _autoSaveStatus = MutableStateFlow<AutoSaveStatus>(AutoSaveStatus.Idle)
    val autoSaveStatus: StateFlow<AutoSaveStatus> = _autoSaveStatus.asStateFlow()

    /**
     * Read only after the blocking path gets a result. When false, an Error result resets
     * autoSaveStatus to Idle, while a Success leaves the status as it was.
     */
    private var autoSaveEnabled = true

    init {
        // Initialize the service when the ViewModel is created
        initializeService()
    }

    /**
     * Works only when a recording ViewModel was supplied; without one it sets Error at once and
     * launches nothing. Otherwise the save runs in a launched coroutine, so the caller returns
     * while the status goes Saving, then Success or Error.
     */
    private fun autoSaveTranscription(transcriptionData: EnhancedTranscriptionData) {
        audioRecordingViewModel?.let { recordingVM ->
            viewModelScope.launch {
                _autoSaveStatus.value = AutoSaveStatus.Saving

                try {
                    // Get the current audio file from AudioRecordingViewModel
                    val currentUiState = recordingVM.uiState.value
                    // The file name is read from the recording ViewModel's state at save time, not
                    // when the transcription started. It is null when no file is ready, and null
                    // is passed on to the save.
                    val audioFile = currentUiState.audioFileReady
                    val audioFileName = audioFile?.name

                    // Save the transcription result with real audio file
                    val saveResult = recordingVM.saveTranscriptionResult(
                        enhancedTranscriptionData = transcriptionData,
                        audioFileName = audioFileName
                    )

                    // saveResult is a Result, so a failed save arrives as a value rather than a
                    // thrown exception and is handled here instead of in the catch. The audio file
                    // reference is cleared only on success, so after a failed save it stays in
                    // place.
                    if (saveResult.isSuccess) {
                        _autoSaveStatus.value = AutoSaveStatus.Success
                        Timber.d("Enhanced transcription auto-saved successfully with audio file: $audioFileName")

                        // Clear the current audio file reference after successful save
                        recordingVM.clearAudioFileAfterSave()
                    } else {
                        _autoSaveStatus.value = AutoSaveStatus.Error("Failed to save note")
                        Timber.e("Auto-save failed: ${saveResult.exceptionOrNull()?.message}")
                    }

                } catch (e: Exception) {
                    // Catches exceptions thrown by the state read or the save call. A message-less
                    // exception yields the text "Auto-save error: null".
                    _autoSaveStatus.value = AutoSaveStatus.Error("Auto-save error: ${e.message}")
                    Timber.e(e, "Exception during auto-save")
                }
            }
        } ?: run {
            // This branch runs only when audioRecordingViewModel is null, because let returns the
            // launched Job whenever the receiver exists.
            _autoSaveStatus.value = AutoSaveStatus.Error("Save service not available")
            Timber.w("Auto-save failed: AudioRecordingViewModel not available")
        }
    }

    /**
     * Unlike the success path, this takes a fallback file name, but the ready file's name wins.
     * For example, a state file "a.wav" and an argument "b.wav" save under "a.wav".
     */
    private fun autoSaveFailedTranscription(errorMessage: String, audioFileName: String) {
        audioRecordingViewModel?.let { recordingVM ->
            viewModelScope.launch {
                _autoSaveStatus.value = AutoSaveStatus.Saving

                try {
                    // Get the current audio file from AudioRecordingViewModel
                    val currentUiState = recordingVM.uiState.value
                    val audioFile = currentUiState.audioFileReady
                    // The placeholder data repeats the failure message in both text fields and
                    // zeroes the numeric fields. The seventh argument is the ready file's length
                    // integer-divided by 16000: 40000 bytes gives 2, and it is 0 when no file is
                    // ready.
                    val actualAudioFileName = audioFile?.name ?: audioFileName

                    // Create a failed transcription data object
                    val failedTranscriptionData = EnhancedTranscriptionData(
                        "Transcription failed: $errorMessage",
                        "Transcription failed: $errorMessage",
                        0.0f,
                        0L,
                        0L,
                        0L,
                        audioFile?.let { it.length() / 16000 } ?: 0L,
                        "unknown",
                        false,
                        0.0f,
                        0,
                        0,
                        0.0f,
                        0,
                        emptyList()
                    )

                    // Save the failed transcription with the real audio file
                    val saveResult = recordingVM.saveTranscriptionResult(
                        enhancedTranscriptionData = failedTranscriptionData,
                        audioFileName = actualAudioFileName
                    )

                    // Same outcome handling as the success path: the file reference is cleared
                    // only after a successful save.
                    if (saveResult.isSuccess) {
                        _autoSaveStatus.value = AutoSaveStatus.Success
                        Timber.d("Failed transcription saved as note with audio file: $actualAudioFileName")

                        // Clear the current audio file reference after successful save
                        recordingVM.clearAudioFileAfterSave()
                    } else {
                        _autoSaveStatus.value = AutoSaveStatus.Error("Failed to save note with audio")
                        Timber.e("Failed transcription auto-save failed: ${saveResult.exceptionOrNull()?.message}")
                    }

                } catch (e: Exception) {
                    _autoSaveStatus.value = AutoSaveStatus.Error("Auto-save error: ${e.message}")
                    Timber.e(e, "Exception during failed transcription auto-save")
                }
            }
        } ?: run {
            _autoSaveStatus.value = AutoSaveStatus.Error("Save service not available")
            Timber.w("Failed transcription auto-save failed: AudioRecordingViewModel not available")
        }
    }

    /**
     * Each call launches its own coroutine and returns before initialize completes. On Error it
     * also publishes an Error result, so the UI sees the failure through transcriptionResult. On
     * Success it leaves any existing result alone.
     */
    private fun initializeService() {
        viewModelScope.launch {
            when (val result = transcriptionService.initialize()) {
                is TranscriptionResult.Success -> {
                    _isInitialized.value = true
                    Timber.d("Enhanced transcription service initialized successfully")
                }
                is TranscriptionResult.Error -> {
                    _isInitialized.value = false
                    Timber.e("Failed to initialize enhanced transcription service: ${result.message}")
                    _transcriptionResult.value = TranscriptionResult.Error(
                        "Service initialization failed: ${result.message}"
                    )
                }
            }
        }
    }

    /**
     * Reset the UI state; the actual transcription runs in AudioRecordingService
     */
    private fun startBackgroundTranscription(audioFile: File) {
        // Reset UI state immediately
        _isProcessing.value = false
        // Puts the UI into its idle state by clearing the result, the stage and the processing
        // flag; no transcription outcome is published from here.
        _transcriptionResult.value = null
        _currentStage.value = ProcessingStage.Idle

        // Background transcription is now handled by AudioRecordingService
        Timber.d("Background transcription will be handled by AudioRecordingService")
    }

    /**
     * Resets only the save status; the transcription result and stage are untouched.
     */
    fun clearAutoSaveStatus() {
        _autoSaveStatus.value = AutoSaveStatus.Idle
    }


    /**
     * Leaves isProcessing and isInitialized as they are.
     */
    fun clearResult() {
        _transcriptionResult.value = null
        _currentStage.value = ProcessingStage.Idle
        _autoSaveStatus.value = AutoSaveStatus.Idle
    }

    override fun onCleared() {
        super.onCleared()
        // viewModelScope is cancelled as part of clearing, so in-flight initialization or
        // transcription coroutines stop before or around this release.
        transcriptionService.release()
    }

    /**
     * Unlike retryInitialization, this does not check isProcessing. isInitialized keeps its old
     * value until the new initialize returns.
     */
    fun reinitializeService() {
        Log.d("MODEL_SELECTION", "EnhancedTranscriptionViewModel: Manual reinitialization requested")
        initializeService()
    }

    /**
     * Retry initialization if it failed during startup
     */
    fun retryInitialization() {
        // Skipped while processing; only the blocking path ever sets the processing flag to true.
        if (!_isProcessing.value) { // Only retry if not currently processing
            initializeService()
        }
    }

    /**
     * Affects only results that arrive after this call; saves already launched continue.
     */
    fun setAutoSaveEnabled(enabled: Boolean) {
        autoSaveEnabled = enabled
        Timber.d("Auto-save ${if (enabled) "enabled" else "disabled"}")
    }

    /**
     * Start transcription in background and immediately return control to UI
     * @param audioFile The recorded audio file to transcribe
     * @param expectedLanguage Expected language code (default: "en")
     */
    fun transcribeAudioFile(audioFile: File, expectedLanguage: String = "en") {
        // Because initialization is asynchronous, a call made before the first initialize finishes
        // fails here even if that initialize later succeeds.
        if (!_isInitialized.value) {
            _transcriptionResult.value = TranscriptionResult.Error(
                "Enhanced transcription service not initialized"
            )
            return
        }

        Timber.d("Starting background transcription via AudioRecordingService")

        // Start background transcription - this will return immediately
        startBackgroundTranscription(audioFile)
    }

    /**
     * Background transcription method that doesn't block UI
     * This launches the actual transcription work in a background coroutine
     */
    @Deprecated("Replaced by background transcription - kept for reference")
    fun transcribeAudioFileBlocking(audioFile: File, expectedLanguage: String = "en") {
        // Same gate as transcribeAudioFile; when it fails, the flows are not reset.
        if (!_isInitialized.value) {
            _transcriptionResult.value = TranscriptionResult.Error(
                "Enhanced transcription service not initialized"
            )
            return
        }

        // The whole sequence runs in viewModelScope: mark processing, clear the old result, set
        // LoadingAudio, reinitialize, transcribe, publish, then auto-save.
        viewModelScope.launch {
            _isProcessing.value = true
            _transcriptionResult.value = null
            _currentStage.value = ProcessingStage.LoadingAudio

            // Ensure service is fresh with latest model selection before transcription
            Log.d("MODEL_SELECTION", "EnhancedTranscriptionViewModel: Reinitializing service before transcription")
            // The service is initialized again before every transcription. On failure this returns
            // before the try, so the finally below does not run, and processing and stage are
            // reset by hand. isInitialized is not updated on this path.
            when (val initResult = transcriptionService.initialize()) {
                is TranscriptionResult.Success -> {
                    Log.d("MODEL_SELECTION", "EnhancedTranscriptionViewModel: Service reinitialized successfully")
                }
                is TranscriptionResult.Error -> {
                    Log.e("MODEL_SELECTION", "EnhancedTranscriptionViewModel: Service reinitialization failed: ${initResult.message}")
                    _transcriptionResult.value = TranscriptionResult.Error(
                        "Service reinitialization failed: ${initResult.message}"
                    )
                    _isProcessing.value = false
                    _currentStage.value = ProcessingStage.Idle
                    return@launch
                }
            }

            try {
                // Start transcription - this will run in background and won't block UI
                val result = transcriptionService.transcribeAndEnhanceAudioWithProgress(
                    audioFile = audioFile,
                    expectedLanguage = expectedLanguage,
                    onProgress = { stage ->
                        _currentStage.value = stage
                    }
                )

                // The result is published before auto-save starts, so the UI shows it while the
                // save is still pending.
                _transcriptionResult.value = result

                when (result) {
                    is TranscriptionResult.Success -> {
                        // take(50) logs at most the first 50 characters of the enhanced text.
                        Timber.d("Enhanced transcription completed successfully: ${result.data.enhancedText.take(50)}...")
                        Timber.d("Performance: Whisper=${result.data.whisperProcessingTimeMs}ms, " +
                                "MLKit=${result.data.mlkitProcessingTimeMs}ms, " +
                                "Total=${result.data.totalProcessingTimeMs}ms")
                        Timber.d("Improvements: ${result.data.spellingCorrections} spelling, " +
                                "${result.data.grammarImprovements} grammar, " +
                                "Score=${result.data.improvementScore}")

                        // Auto-save the enhanced transcription result if enabled
                        if (autoSaveEnabled) {
                            // autoSaveTranscription launches a separate coroutine, so the finally
                            // below resets processing before the save completes.
                            autoSaveTranscription(result.data)
                        }
                    }
                    is TranscriptionResult.Error -> {
                        Timber.e("Enhanced transcription failed: ${result.message}")

                        // Save failed transcriptions as well if enabled
                        if (autoSaveEnabled) {
                            // audioFile.name is only a fallback; the recording ViewModel's ready
                            // file name takes precedence.
                            autoSaveFailedTranscription(result.message, audioFile.name)
                        } else {
                            _autoSaveStatus.value = AutoSaveStatus.Idle
                        }
                    }
                }
            } catch (e: Exception) {
                Timber.e(e, "Unexpected error during enhanced transcription")
                val errorMessage = "Unexpected error: ${e.message}"
                // Any exception becomes an Error result. For example, an exception without a
                // message gives "Unexpected error: null".
                _transcriptionResult.value = TranscriptionResult.Error(errorMessage)

                // Save exceptions as failed transcriptions if enabled
                if (autoSaveEnabled) {
                    autoSaveFailedTranscription(errorMessage, audioFile.name)
                }
            } finally {
                // Runs after success, error result or caught exception, always returning to not
                // processing and Idle.
                _isProcessing.value = false
                _currentStage.value = ProcessingStage.Idle
            }
        }
    }

}

/*
 * Wraps a TranscriptionService in ViewModel state exposed through three StateFlows. Construction
 * starts initializing the service in viewModelScope. Transcription requests take either a file or
 * raw float samples. Each request that passes its synchronous checks runs in a coroutine:
 * isProcessing is true around the service call, and the outcome, or an Error, is written to
 * transcriptionResult. Requests made before initialization has succeeded are rejected at once with
 * an Error instead of being queued.
 */
package online.dortetor.transcriber.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import online.dortetor.transcriber.transcription.TranscriptionData
import online.dortetor.transcriber.transcription.TranscriptionResult
import online.dortetor.transcriber.transcription.TranscriptionService
import timber.log.Timber

/**
 * ViewModel for handling transcription operations and state management
 */
class TranscriptionViewModel(context: Context) : ViewModel() {

    /**
     * Created from the constructor's Context and kept for the ViewModel's whole lifetime, then
     * released in onCleared.
     */
    private val transcriptionService = TranscriptionService(context)

    /**
     * Null means there is nothing to show. It is the starting value, and it is set back to null
     * when a transcription starts or clearResult is called.
     */
    private val _transcriptionResult =
        MutableStateFlow<TranscriptionResult<TranscriptionData>?>(null)
    val transcriptionResult: StateFlow<TranscriptionResult<TranscriptionData>?> =
        _transcriptionResult.asStateFlow()

    /**
     * One flag is shared by initialization and both transcription paths, so retryInitialization
     * treats a running transcription the same as a running initialization.
     */
    private val _isProcessing = MutableStateFlow(false)
    val isProcessing: StateFlow<Boolean> = _isProcessing.asStateFlow()

    private val _isInitialized = MutableStateFlow(false)
    val isInitialized: StateFlow<Boolean> = _isInitialized.asStateFlow()

    init {
        initializeService()
    }

    /**
     * Initialize the transcription service
     */
    private fun initializeService() {
        viewModelScope.launch {
            _isProcessing.value = true

            val result = transcriptionService.initialize()

            _isProcessing.value = false
            // Only a Success marks the service ready. An Error leaves this false, so both
            // transcribe methods keep rejecting requests until a retry succeeds.
            _isInitialized.value = result is TranscriptionResult.Success

            if (result is TranscriptionResult.Error) {
                Timber.e("Failed to initialize transcription service: ${result.message}")
                // The failure is also published on transcriptionResult, so observers of that flow
                // learn about it without watching isInitialized.
                _transcriptionResult.value =
                    TranscriptionResult.Error("Service initialization failed: ${result.message}")
            } else {
                Timber.d("Transcription service initialized successfully")
            }
        }
    }

    /**
     * Transcribe an audio file
     */
    fun transcribeAudioFile(audioFile: File) {
        // Reads the flow's current value, so a call made while the launched initialization is
        // still running is rejected, not deferred.
        if (!_isInitialized.value) {
            _transcriptionResult.value =
                TranscriptionResult.Error("Transcription service not initialized")
            return
        }

        viewModelScope.launch {
            _isProcessing.value = true
            // Cleared before the call so observers do not keep showing the previous result while
            // this request runs.
            _transcriptionResult.value = null

            try {
                val result = transcriptionService.transcribeAudio(audioFile)
                _transcriptionResult.value = result

                when (result) {
                    is TranscriptionResult.Success -> {
                        Timber.d(
                            "Transcription completed successfully1: ${
                                result.data.text.take(
                                    50
                                )
                            }..."
                        )
                    }

                    is TranscriptionResult.Error -> {
                        Timber.e("Transcription failed: ${result.message}")
                    }
                }

            } catch (exception: Exception) {
                // Exceptions thrown out of the service call become an Error result instead of
                // escaping the coroutine.
                Timber.e(exception, "Unexpected error during transcription")
                _transcriptionResult.value =
                    TranscriptionResult.Error("Unexpected error: ${exception.message}")
            } finally {
                // Runs on success, on error and on exception, so the flag is always reset after
                // the call.
                _isProcessing.value = false
            }
        }
    }

    /**
     * Transcribe audio data directly
     */
    fun transcribeAudioData(audioData: FloatArray) {
        if (!_isInitialized.value) {
            _transcriptionResult.value =
                TranscriptionResult.Error("Transcription service not initialized")
            return
        }

        // An empty sample array is rejected before any coroutine is launched, and isProcessing is
        // left untouched.
        if (audioData.isEmpty()) {
            _transcriptionResult.value = TranscriptionResult.Error("No audio data provided")
            return
        }

        viewModelScope.launch {
            _isProcessing.value = true
            _transcriptionResult.value = null

            try {
                val result = transcriptionService.transcribeAudioData(audioData)
                _transcriptionResult.value = result

                when (result) {
                    is TranscriptionResult.Success -> {
                        Timber.d(
                            "Transcription completed successfully2: ${
                                result.data.text.take(
                                    50
                                )
                            }..."
                        )
                    }

                    is TranscriptionResult.Error -> {
                        Timber.e("Transcription failed: ${result.message}")
                    }
                }

            } catch (exception: Exception) {
                Timber.e(exception, "Unexpected error during transcription")
                _transcriptionResult.value =
                    TranscriptionResult.Error("Unexpected error: ${exception.message}")
            } finally {
                _isProcessing.value = false
            }
        }
    }

    /**
     * Clear the current transcription result
     */
    fun clearResult() {
        _transcriptionResult.value = null
    }

    /**
     * Retry initialization unless an operation is already in progress
     */
    fun retryInitialization() {
        // Because isProcessing also covers transcriptions, a retry requested during a
        // transcription is ignored, not postponed.
        if (!_isProcessing.value) {
            initializeService()
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Hands the service's resources back once the ViewModel is being discarded, after the base
        // class has done its own clearing.
        transcriptionService.release()
    }
}

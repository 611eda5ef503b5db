/*
 * Drives on-device proofreading with the ML Kit GenAI Proofreading client. The typed text, the
 * loading flag and the suggestions live in a state flow, while one-off happenings such as download
 * steps, the start and end of inference, and errors go out through a shared flow. A click builds a
 * fresh client and checks the feature status. Depending on that status it either downloads the
 * model, whose completion callback then starts inference, or sends the request right away. The
 * client is closed when a new one replaces it and when the view model is cleared.
 */
package online.dortetor.transcriber.viewmodel

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.mlkit.genai.common.DownloadCallback
import com.google.mlkit.genai.common.GenAiException
import com.google.mlkit.genai.proofreading.Proofreader
import com.google.mlkit.genai.proofreading.ProofreaderOptions
import com.google.mlkit.genai.proofreading.Proofreading
import com.google.mlkit.genai.proofreading.ProofreadingRequest
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.guava.await
import kotlinx.coroutines.launch
import online.dortetor.transcriber.mlkit.ErrorType
import online.dortetor.transcriber.mlkit.ProofreadingUiEvent
import online.dortetor.transcriber.mlkit.ProofreadingUiState
import timber.log.Timber

class ProofreadingViewModel @Inject constructor(): ViewModel() {

    // GenAI Proofreading client (created dynamically when needed)
    private var proofreader: Proofreader?=null

    /**
     * Every change goes through update with copy, so each change is an atomic read-modify-write of
     * the whole state.
     */
    private val _uiState = MutableStateFlow(ProofreadingUiState())
    val uiState: StateFlow<ProofreadingUiState> = _uiState.asStateFlow()

    /**
     * There is no replay or buffer, so emit suspends until every current collector has taken the
     * event, and events emitted while nothing collects are lost.
     */
    private val _uiEvent = MutableSharedFlow<ProofreadingUiEvent>()
    val uiEvent: SharedFlow<ProofreadingUiEvent> = _uiEvent.asSharedFlow()

    companion object {
        private const val LOG_PREFIX = "🎯 PROOFREADING-VM"
        // GenAI logging tag for detailed diagnostics
        private const val TAG = "VOXAENHANCE"
    }
    /**
     * Does nothing while no client exists. The callbacks turn the download into isLoading changes
     * and events: started and progress set loading, while completed and failed clear it.
     */
    private fun downloadFeature() {
        proofreader?.downloadFeature(object : DownloadCallback {
            override fun onDownloadStarted(bytesToDownload: Long) {
                _uiState.update {
                    it.copy(
                        isLoading = true
                    )
                }
                Log.d(
                    TAG,
                    "GenAI model download started – bytesToDownload=$bytesToDownload"
                )
                // The download callbacks cannot suspend, so each event is emitted from a coroutine
                // launched in viewModelScope, where emit can wait for the collectors.
                viewModelScope.launch { _uiEvent.emit(ProofreadingUiEvent.ModelDownloadStarted(bytesToDownload)) }
            }

            override fun onDownloadProgress(totalBytesDownloaded: Long) {
                _uiState.update {
                    it.copy(
                        isLoading = true
                    )
                }
                Log.d(
                    TAG,
                    "GenAI model download progress – totalBytesDownloaded=$totalBytesDownloaded"
                )
                viewModelScope.launch { _uiEvent.emit(ProofreadingUiEvent.ModelDownloadProgress(totalBytesDownloaded)) }
            }

            override fun onDownloadCompleted() {
                _uiState.update {
                    it.copy(
                        isLoading = false
                    )
                }
                Log.d(TAG, "GenAI model download completed – starting inference")
                viewModelScope.launch { _uiEvent.emit(ProofreadingUiEvent.ModelDownloadCompleted) }
                // Reads inputText when the download finishes, so edits made during the download
                // are the ones proofread.
                proofreader?.let { startProofreadingRequest(_uiState.value.inputText, it) }
            }

            // On failure no inference is started, and the error event asks the user to retry.
            override fun onDownloadFailed(e: GenAiException) {
                _uiState.update {
                    it.copy(isLoading = false)
                }
                Log.e(TAG, "GenAI model download failed: ${e.message}", e)
                viewModelScope.launch { _uiEvent.emit(ProofreadingUiEvent.Error("Model download failed: ${e.message}. Please check your network connection and try again.", ErrorType.DOWNLOAD_FAILED)) }
            }
        })
    }
    /**
     * Closing the client here ties its lifetime to the view model's.
     */
    override fun onCleared() {
        proofreader?.close()
        super.onCleared()
    }
    /**
     * Only stores the text, and inference does not start here. The log keeps at most 50
     * characters: a 120-character text logs its first 50 followed by "..." and "(120 chars)".
     */
    fun onInputTextChanged(newText: String) {
        Timber.tag(TAG).d("$LOG_PREFIX | 📝 INPUT-CHANGED | Text updated: \"${newText.take(50)}${if (newText.length > 50) "..." else ""}\" (${newText.length} chars)")
        
        _uiState.update { it.copy(inputText = newText) }

    }
    /**
     * Each click builds a new client from the given context. Errors from building it or from the
     * status check land in the catch blocks: a GenAiException is reported as MODEL_UNAVAILABLE and
     * anything else as GENERIC.
     */
    fun onProofreadClicked(context: Context) {

        viewModelScope.launch {
            try {
                // Initialize Proofreader client dynamically when needed
                val options = ProofreaderOptions.builder(context)
                    .setInputType(1)
                    .setLanguage(0)
                    .build()
                // The previous client is closed before it is replaced, so at most one client stays
                // open.
                proofreader?.close()
                proofreader = Proofreading.getClient(options)
                prepareAndStartProofreading()
            } catch (e: GenAiException) {
                Log.e(TAG, "GenAI error in onProofreadClicked: ${e.message}", e)
                _uiEvent.emit(ProofreadingUiEvent.Error("GenAI initialization failed: ${e.message}", ErrorType.MODEL_UNAVAILABLE))
            } catch (e: Exception) {
                Log.e(TAG, "Unexpected error in onProofreadClicked: ${e.message}", e)
                _uiEvent.emit(ProofreadingUiEvent.Error("Initialization error: ${e.message}", ErrorType.GENERIC))
            }
        }
    }
    /**
     * Suspends until the status future completes. With no client the status is null, which is
     * reported like an unavailable feature. A status outside 0 to 3 matches no branch, so nothing
     * happens and no event is sent.
     */
    suspend fun prepareAndStartProofreading() {
        // Check feature availability, download if needed
        val status = proofreader?.checkFeatureStatus()?.await()
        Log.d(TAG, "Feature status: $status")

        // Status codes: 0 unavailable, 1 downloadable, 2 downloading, 3 available
        when (status) {
            1 -> {
                Log.d(TAG, "Feature DOWNLOADABLE – starting download")
                downloadFeature()
            }
            3 -> {
                Log.d(TAG, "Feature AVAILABLE – running inference")
                _uiState.update { it.copy(isLoading = true) }
                proofreader?.let {
                    Log.d(TAG,"starting proofreading request")
                    startProofreadingRequest(_uiState.value.inputText,it)
                }
            }
            0, null -> {
                Log.e(TAG, "GenAI Proofreading feature is unavailable on this device")
                _uiEvent.emit(ProofreadingUiEvent.Error("GenAI Proofreading is not available on your device. This feature requires Android 9+ and sufficient device capabilities.", ErrorType.DEVICE_INCOMPATIBLE))
            }
            // This branch does not call downloadFeature, so no download events are emitted. The
            // request is sent at once, just as for an available feature.
            2 ->{
                Log.d(TAG, "Feature DOWNLOADING – will start once ready")
                proofreader?.let { startProofreadingRequest(_uiState.value.inputText,it ) }
            }
        }
    }
    /**
     * Sets isLoading before launching, so the UI shows loading before the coroutine runs. The text
     * is fixed when the request is built, and later edits do not change it.
     */
    fun startProofreadingRequest(text: String, proofreader: Proofreader) {
        val proofreadingRequest = ProofreadingRequest.builder(text).build()
        _uiState.update { it.copy(isLoading = true) }
        viewModelScope.launch {
            try {
                Log.d(TAG, "Starting GenAI proofreading inference for text: ${text.take(50)}...")
                _uiEvent.emit(ProofreadingUiEvent.InferenceStarted)

                // await suspends on the returned future and rethrows its failure, which routes it
                // into the catch blocks below.
                val result = proofreader.runInference(proofreadingRequest).await()
                val suggestions = result.results.map { it.text }
                // Replaces the previous suggestions with one string per result. On failure this
                // line is skipped, so the old suggestions remain.
                _uiState.update { it.copy(correctionSuggestions = suggestions) }

                Log.d(TAG, "GenAI proofreading completed with ${suggestions.size} suggestions")
                _uiEvent.emit(ProofreadingUiEvent.InferenceCompleted(suggestions.size))

            } catch (e: GenAiException) {
                Log.e(TAG, "GenAI inference failed: ${e.message}", e)
                _uiEvent.emit(ProofreadingUiEvent.Error("AI proofreading failed: ${e.message}. The model may need to be downloaded or updated.", ErrorType.INFERENCE_FAILED))
            } catch (e: Exception) {
                Log.e(TAG, "Unexpected error during proofreading: ${e.message}", e)
                _uiEvent.emit(ProofreadingUiEvent.Error("Proofreading error: ${e.message}", ErrorType.GENERIC))
            } finally {
                // Runs on success and on both kinds of failure, so loading is always cleared once
                // inference ends.
                _uiState.update { it.copy(isLoading = false) }
            }
        }
    }
}

/*
 * Keeps the state of a screen for picking, downloading and deleting Whisper models, and exposes it
 * as a read-only StateFlow that actions update by copying the current ModelSelectionUiState. At
 * construction a coroutine reads the selected model from WorkingModelRepository and probes each
 * entry of AvailableModels to build the set of downloaded names; refreshModels runs the same scan
 * again later. selectModel loads the chosen file into the shared WhisperContext before saving it
 * as the selection, and if loading fails it falls back to the previous model and then to the
 * default. downloadModel writes per-model progress into a map and moves the name into the
 * downloaded set when progress reports completion, while deleteModel moves the selection off a
 * model before removing its file. One optional callback, set with setModelChangeCallback, receives
 * the name of the model that became active.
 */
package online.dortetor.transcriber.ui.settings

import android.content.Context
import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import java.io.File

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import online.dortetor.transcriber.analytics.PostHogAnalytics
import online.dortetor.transcriber.data.entity.WhisperModel
import online.dortetor.transcriber.data.repository.WorkingModelRepository
import online.dortetor.transcriber.whisper.WhisperContext

import timber.log.Timber

/**
 * ViewModel for choosing, downloading and deleting Whisper models.
 * Uses suspend functions and viewModelScope.launch.
 */
class WorkingModelSelectionViewModel(
    private val context: Context,
    private val modelRepository: WorkingModelRepository
) : ViewModel() {
    
    /**
     * Only this class writes to this flow, and each write replaces the whole state with a copy;
     * uiState below is the read-only view the UI collects.
     */
    private val _uiState = MutableStateFlow(ModelSelectionUiState())
    val uiState: StateFlow<ModelSelectionUiState> = _uiState.asStateFlow()
    
    // Callback invoked when the selected model changes
    private var modelChangeCallback: ((String) -> Unit)? = null
    
    /**
     * Runs once, when the ViewModel is built; isLoading is set to true first and reset to false on
     * both the success path and the catch path, so a failing repository call cannot leave the
     * screen stuck in loading.
     */
    init {
        viewModelScope.launch {
            try {
                Log.d("MODEL_SELECTION", "WorkingModelSelectionViewModel: Initializing ViewModel...")
                _uiState.value = _uiState.value.copy(isLoading = true, error = null)
                
                // If this call throws, no model is probed at all and the catch below reports the
                // failure; the selected name and downloaded set then keep whatever values the
                // initial state held.
                val selectedModel = modelRepository.getSelectedModel()
                Log.d("MODEL_SELECTION", "WorkingModelSelectionViewModel: Found selected model: ${selectedModel.name}")
                
                // Get downloaded models directly within this coroutine
                val downloadedModels = mutableSetOf<String>()
                // AvailableModels is the fixed catalogue; downloaded status comes from asking the
                // repository about each catalogue entry, not from listing files.
                val allAvailableModels = online.dortetor.transcriber.data.entity.AvailableModels.getAllModels()
                Log.d("MODEL_SELECTION", "WorkingModelSelectionViewModel: Checking ${allAvailableModels.size} available models...")
                
                // Models are checked one after another, and a throw from any single check aborts
                // the whole scan; for example, with three models where the second check throws,
                // none of the partial results reach the state.
                allAvailableModels.forEach { model ->
                    Log.d("MODEL_SELECTION", "WorkingModelSelectionViewModel: About to check model: ${model.name} (${model.fileName})")
                    val isDownloaded = modelRepository.isModelDownloaded(model)
                    Log.d("MODEL_SELECTION", "WorkingModelSelectionViewModel: Model ${model.name} downloaded=$isDownloaded")
                    if (isDownloaded) {
                        downloadedModels.add(model.name)
                        Log.d("MODEL_SELECTION", "WorkingModelSelectionViewModel: Added ${model.name} to downloadedModels")
                    }
                }
                
                // Update state directly instead of using a function call
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    selectedModelName = selectedModel.name,
                    downloadedModels = downloadedModels,
                    error = null
                )
                
                Log.d("MODEL_SELECTION", "WorkingModelSelectionViewModel: Initialized - Selected: ${selectedModel.name}, Downloaded: $downloadedModels")
                Timber.d("ViewModel initialized with selected: ${selectedModel.name}, downloaded: $downloadedModels")
                
            } catch (e: Exception) {
                Log.e("MODEL_SELECTION", "WorkingModelSelectionViewModel: Error during initialization: ${e.message}")
                Timber.e(e, "Error during ViewModel initialization")
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = "Failed to load model information: ${e.message}"
                )
            }
        }
    }
    
    /**
     * Get the names of downloaded models, falling back to "tiny" on error
     */
    private suspend fun getDownloadedModelNames(): Set<String> {
        return try {
            // Names are gathered into a set, so two entries with the same name count once; on any
            // exception the result is the single-name set shown below, never an empty set.
            modelRepository.getDownloadedModels().map { it.name }.toSet()
        } catch (e: Exception) {
            Timber.e(e, "Error getting downloaded models")
            setOf("tiny") // Default fallback
        }
    }
    
    /**
     * Select a model
     */
    fun selectModel(model: WhisperModel) {
        Log.d("MODEL_SELECTION", "WorkingModelSelectionViewModel: selectModel() called with: ${model.name}")
        
        // 📱 MULTI-MODEL PROOF LOG
        Log.d("MULTIMODEL_PROOF", "\uD83C\uDFAF USER SELECTS MODEL: ${model.name} (${model.fileName}) - Starting model change process")
        
        // The steps run in a fixed order: confirm the download, record the previous model, load
        // the new file into WhisperContext, and only after a successful load save the selection
        // and update the state.
        viewModelScope.launch {
            try {
                Log.d("MODEL_SELECTION", "WorkingModelSelectionViewModel: Inside coroutine, checking if model is downloaded...")
                // Prevent selection of non-downloaded models
                val isDownloaded = modelRepository.isModelDownloaded(model)
                Log.d("MODEL_SELECTION", "WorkingModelSelectionViewModel: Model ${model.name} isDownloaded = $isDownloaded")
                
                // Refusing here leaves selectedModelName and the engine untouched; only the error
                // text changes.
                if (!isDownloaded) {
                    Timber.w("Cannot select undownloaded model: ${model.name}")
                    Log.d("MODEL_SELECTION", "WorkingModelSelectionViewModel: Cannot select undownloaded model: ${model.name}")
                    _uiState.value = _uiState.value.copy(
                        error = "Model '${model.displayName}' must be downloaded before it can be selected. Please download it first."
                    )
                    return@launch
                }
                
                Log.d("MODEL_SELECTION", "WorkingModelSelectionViewModel: Model is downloaded, proceeding with selection...")
                
                // Check if the new model is different from current working model  
                Log.d("MODEL_SELECTION", "WorkingModelSelectionViewModel: About to get current working model...")
                // The previous model is read from stored preferences, not from uiState; a stored
                // name that AvailableModels does not know yields null, and the default model is
                // used in its place.
                val currentSelectedModelName = SettingsPreferencesManager(context).getSelectedModelName()
                var previousModel = online.dortetor.transcriber.data.entity.AvailableModels.getModelByName(currentSelectedModelName) 
                    ?: online.dortetor.transcriber.data.entity.AvailableModels.getDefaultModel()
                Log.d("MODEL_SELECTION", "WorkingModelSelectionViewModel: Current working model: ${previousModel.name}")
                
                // Test WhisperContext reinitialization with the selected model
                Log.d("MODEL_SELECTION", "WorkingModelSelectionViewModel: User selecting model: ${model.name}")
                Log.d("MULTIMODEL_PROOF", "\uD83D\uDD04 WHISPER REINIT: Attempting to load ${model.fileName} into WhisperContext")
                Timber.d("Selecting model: ${model.name}")
                
                // Verify model file exists before attempting reinitialization
                val modelsDir = File(context.filesDir, "models")
                // The file is looked up as models/<fileName> under the app's private files
                // directory.
                val modelFile = File(modelsDir, model.fileName)
                Log.d("MODEL_SELECTION", "WorkingModelSelectionViewModel: Checking model file at: ${modelFile.absolutePath}")
                Log.d("MODEL_SELECTION", "WorkingModelSelectionViewModel: Model file exists: ${modelFile.exists()}")
                
                // This check only logs; reinitialization below is attempted whether or not the
                // file exists, and its boolean result alone decides the success or fallback
                // branch.
                if (modelFile.exists()) {
                    Log.d("MODEL_SELECTION", "WorkingModelSelectionViewModel: Model file size: ${modelFile.length()} bytes")
                    Log.d("MODEL_SELECTION", "WorkingModelSelectionViewModel: Model file readable: ${modelFile.canRead()}")
                } else {
                    Log.e("MODEL_SELECTION", "WorkingModelSelectionViewModel: CRITICAL - Model file does not exist despite download completed!")
                }
                
                Log.d("MODEL_SELECTION", "WorkingModelSelectionViewModel: Reinitializing WhisperContext with model: ${model.fileName}")
                // Here the engine is given an absolute path, while both fallback paths below pass
                // only a file name to reinitialize.
                val reinitializationSuccessful = WhisperContext.getInstance()
                    .reinitializeWithPath(context, modelFile.absolutePath)
                
                if (reinitializationSuccessful) {
                    Log.d("MODEL_SELECTION", "WorkingModelSelectionViewModel: WhisperContext successfully reinitialized with model: ${model.name}")
                    Log.d("MULTIMODEL_PROOF", "\u2705 SUCCESS: WhisperContext loaded ${model.fileName} - Model is now active for transcription")
                    Timber.d("WhisperContext successfully reinitialized with model: ${model.name}")
                    // Save the selected model
                    modelRepository.setSelectedModel(model)
                    
                    // Sent on every successful load, including when the user picks the model that
                    // was already active, in which case both names are equal.
                    PostHogAnalytics.modelSelected(model.name, previousModel.name)
                    Log.d("MULTIMODEL_PROOF", "\uD83D\uDCBE SETTINGS SAVED: Model ${model.name} saved as active model in preferences")
                    
                    // Check if this is actually a model change (not the same model)
                    val isModelChanged = previousModel.name != model.name
                    Log.d("MODEL_SELECTION", "WorkingModelSelectionViewModel: Model change detected: $isModelChanged (${previousModel.name} -> ${model.name})")
                    
                    // Adding the name makes sure the active model shows as downloaded even if the
                    // last scan did not include it; adding a name already present leaves the set
                    // as it was.
                    val currentDownloaded = _uiState.value.downloadedModels.toMutableSet()
                    if (!currentDownloaded.contains(model.name)) {
                        currentDownloaded.add(model.name)
                    }
                    
                    _uiState.value = _uiState.value.copy(
                        selectedModelName = model.name,
                        downloadedModels = currentDownloaded,
                        error = null
                    )
                    
                    // Only trigger callback if this is actually a model change
                    if (isModelChanged) {
                        Log.d("MODEL_SELECTION", "WorkingModelSelectionViewModel: Triggering model change callback for: ${model.name}")
                        // Listeners hear only real changes: if the stored model was "base" and the
                        // user selects "base" again, isModelChanged is false and the callback is
                        // skipped while the state is still refreshed.
                        modelChangeCallback?.invoke(model.name)
                    }
                    
                    Log.d("MODEL_SELECTION", "WorkingModelSelectionViewModel: Model selection completed successfully: ${model.name}")
                    Log.d("MULTIMODEL_PROOF", "\uD83C\uDF89 MODEL CHANGE COMPLETE: ${model.name} is now the active model - Ready for transcription")
                    Log.d("MULTIMODEL_PROOF", "\u2705 ACTIVATED MODEL: **${model.name.uppercase()}** (${model.fileName}) is now the ACTIVE transcription model")
                    Log.d("MULTIMODEL_PROOF", "\uD83D\uDD04 TRANSCRIPTION ENGINE: All future transcriptions will use **${model.name.uppercase()}** model")
                    
                } else {
                    // Model selection failed - fallback to previously working model
                    Log.w("MODEL_SELECTION", "WorkingModelSelectionViewModel: Failed to reinitialize WhisperContext with model: ${model.name}")
                    Timber.w("Failed to reinitialize WhisperContext with model: ${model.name}")
                    
                    // Fallback to the previously working model instead of default
                    Log.d("MODEL_SELECTION", "WorkingModelSelectionViewModel: Falling back to previously working model: ${previousModel.name}")
                    // The saved selection is reverted before the engine is reloaded, so the
                    // repository points at the previous model even while its reload is in
                    // progress.
                    try {
                        // Reset to previous working model in repository
                        modelRepository.setSelectedModel(previousModel)
                        
                        // Reinitialize WhisperContext with previous working model
                        val fallbackSuccess = WhisperContext.getInstance()
                            .reinitialize(context, previousModel.fileName)
                        
                        if (fallbackSuccess) {
                            Log.d("MODEL_SELECTION", "WorkingModelSelectionViewModel: Fallback to ${previousModel.name} model successful")
                            Timber.d("Successfully restored ${previousModel.name} model after failed ${model.name} selection")
                        } else {
                            // If even fallback to previous model failed, try default as last resort
                            previousModel = online.dortetor.transcriber.data.entity.AvailableModels.getDefaultModel()
                            modelRepository.setSelectedModel(previousModel)
                            
                            WhisperContext.getInstance()
                                .reinitialize(context, previousModel.fileName)
                            Log.d("MODEL_SELECTION", "WorkingModelSelectionViewModel: Emergency fallback to tiny model")
                        }
                    } catch (e: Exception) {
                        // When the fallback throws, the repository is asked again which model it
                        // holds; if that call throws too, the exception reaches the outer catch,
                        // which replaces the error message and leaves selectedModelName unchanged.
                        Log.e("MODEL_SELECTION", "WorkingModelSelectionViewModel: Fallback failed: ${e.message}")
                        Timber.e(e, "Failed to restore previous model")
                        // If the fallback throws, the UI shows the model that the repository holds.
                        previousModel = modelRepository.getSelectedModel()
                    }
                    
                    // Update UI to show the previous working model was restored
                    _uiState.value = _uiState.value.copy(
                        selectedModelName = previousModel.name,
                        error = "Failed to load ${model.displayName} model. The model file may be corrupted. Please re-download it."
                    )
                }
                
            } catch (e: Exception) {
                // Any exception in the steps above ends here, including one thrown by the
                // callback; in that case the state has already switched to the new model, and only
                // the error text is added on top.
                Log.d("MODEL_SELECTION", "WorkingModelSelectionViewModel: Error selecting model: ${e.message}")
                PostHogAnalytics.captureError(e, "model_selection")
                Timber.e(e, "Error selecting model: ${model.name}")
                _uiState.value = _uiState.value.copy(
                    error = "Error selecting model: ${e.message}"
                )
            }
        }
    }
    
    /**
     * Download a model
     */
    fun downloadModel(model: WhisperModel) {
        // The steps are: refuse models marked as default, short-circuit models already on disk,
        // and otherwise start the repository download with a progress listener.
        viewModelScope.launch {
            try {
                // Skip download for default models (already included)
                if (model.isDefault) {
                    Timber.w("Cannot download default model: ${model.name}")
                    _uiState.value = _uiState.value.copy(
                        error = "Default models are already included with the app"
                    )
                    return@launch
                }
                
                // Check if model is already downloaded
                val isAlreadyDownloaded = modelRepository.isModelDownloaded(model)
                
                // No download is started; the name is marked downloaded, and any progress entry
                // left from an earlier attempt is removed so no progress bar stays visible.
                if (isAlreadyDownloaded) {
                    Timber.d("Model already downloaded: ${model.name}, no download needed")
                    // Just update UI to show as downloaded
                    val currentDownloaded = _uiState.value.downloadedModels.toMutableSet()
                    currentDownloaded.add(model.name)
                    
                    _uiState.value = _uiState.value.copy(
                        downloadedModels = currentDownloaded,
                        error = null
                    )
                    
                    // Clear any existing download progress
                    val currentProgress = _uiState.value.downloadProgress.toMutableMap()
                    currentProgress.remove(model.name)
                    
                    _uiState.value = _uiState.value.copy(downloadProgress = currentProgress)
                    return@launch
                }
                
                Timber.d("Starting download for model: ${model.name}")
                PostHogAnalytics.modelDownloadStarted(model.name)
                
                // 📱 MULTI-MODEL PROOF LOG
                Log.d("MULTIMODEL_PROOF", "\uD83D\uDCE5 DOWNLOAD START: ${model.name} (${model.sizeFormatted}) - Beginning download process")
                
                // The lambda is called with each progress update; each call replaces this model's
                // entry in a fresh copy of the map and clears any error shown.
                modelRepository.downloadModel(model) { progress ->
                    // Update progress
                    val currentProgress = _uiState.value.downloadProgress.toMutableMap()
                    currentProgress[model.name] = progress
                    
                    _uiState.value = _uiState.value.copy(
                        downloadProgress = currentProgress,
                        error = null
                    )

                    // One analytics event is sent for each update that reports failure, always
                    // with the fixed reason "io", whereas exceptions thrown by the download itself
                    // are reported through reasonOf in the catch below.
                    if (progress.hasFailed) {
                        PostHogAnalytics.modelDownloadFailed(model.name, "io")
                    }

                    // If download completed, update downloaded set
                    if (progress.isCompleted()) {
                        // Completion is handled in a separate coroutine, which reads the state
                        // when it runs; it therefore removes the progress entry the lambda has
                        // just written and adds the name to the downloaded set.
                        viewModelScope.launch {
                            val newDownloadedSet = _uiState.value.downloadedModels.toMutableSet()
                            newDownloadedSet.add(model.name)
                            
                            // Clear progress for completed download
                            val updatedProgress = _uiState.value.downloadProgress.toMutableMap()
                            updatedProgress.remove(model.name)
                            
                            _uiState.value = _uiState.value.copy(
                                downloadedModels = newDownloadedSet,
                                downloadProgress = updatedProgress
                            )
                            
                            Timber.d("Model download completed successfully: ${model.name}")
                            PostHogAnalytics.modelDownloadCompleted(model.name)
                            
                            // 📱 MULTI-MODEL PROOF LOG
                            Log.d("MULTIMODEL_PROOF", "\u2705 DOWNLOAD COMPLETE: ${model.name} - Model file downloaded and ready for activation")
                        }
                    }
                }
                
            } catch (e: Exception) {
                // This catch covers exceptions thrown by the repository's download call; progress
                // entries written before the exception stay in the map.
                Timber.e(e, "Error downloading model: ${model.name}")
                PostHogAnalytics.modelDownloadFailed(model.name, online.dortetor.transcriber.analytics.PostHogAnalytics.reasonOf(e))
                _uiState.value = _uiState.value.copy(
                    error = "Failed to download ${model.displayName}: ${e.message}"
                )
            }
        }
    }
    
    /**
     * Delete a model
     */
    fun deleteModel(model: WhisperModel) {
        // Models marked as default are refused; otherwise the selection is moved first if needed,
        // then the file is deleted and the name is dropped from both the downloaded set and the
        // progress map.
        viewModelScope.launch {
            try {
                // Don't allow deleting default models
                if (model.isDefault) {
                    _uiState.value = _uiState.value.copy(
                        error = "Cannot delete default model"
                    )
                    return@launch
                }
                
                // If deleting the currently selected model, switch to default
                if (model.name == _uiState.value.selectedModelName) {
                    val defaultModel = online.dortetor.transcriber.data.entity.AvailableModels.getDefaultModel()
                    
                    // Set the default model in repository FIRST
                    modelRepository.setSelectedModel(defaultModel)
                    
                    // Load the default model into the engine and notify listeners
                    WhisperContext.getInstance()
                        .reinitialize(context, defaultModel.fileName)
                    // Listeners are told about the switch to the default before the file of the
                    // old model is removed.
                    modelChangeCallback?.invoke(defaultModel.name)
                    
                    // Then update UI state
                    _uiState.value = _uiState.value.copy(
                        selectedModelName = defaultModel.name
                    )
                }
                
                // Delete the model file
                modelRepository.deleteModel(model)
                
                // Update UI state
                val newDownloadedSet = _uiState.value.downloadedModels.toMutableSet()
                // Both collections are rebuilt from copies, so removing a name that is not present
                // changes nothing.
                newDownloadedSet.remove(model.name)
                
                val updatedProgress = _uiState.value.downloadProgress.toMutableMap()
                updatedProgress.remove(model.name)
                
                _uiState.value = _uiState.value.copy(
                    downloadedModels = newDownloadedSet,
                    downloadProgress = updatedProgress,
                    error = null
                )
                
                Timber.d("Model deleted: ${model.name}")
                
            } catch (e: Exception) {
                // If deletion throws, the downloaded set and progress stay as they were, but a
                // switch to the default model made above has already been saved and loaded.
                Timber.e(e, "Error deleting model: ${model.name}")
                _uiState.value = _uiState.value.copy(
                    error = "Failed to delete model: ${e.message}"
                )
            }
        }
    }
    
    /**
     * Clear error message
     */
    fun clearError() {
        // Only the error text is reset; loading, selection and progress stay as they are.
        _uiState.value = _uiState.value.copy(error = null)
    }
    
    /**
     * Refresh models
     */
    fun refreshModels() {
        // Repeats the scan from init so that the state follows files added or removed outside this
        // ViewModel.
        viewModelScope.launch {
            try {
                Timber.d("Starting refreshModels() - checking downloaded models...")
                // error is cleared at the start, so an older error disappears even if this
                // refresh succeeds without setting one.
                _uiState.value = _uiState.value.copy(isLoading = true, error = null)
                
                val selectedModel = modelRepository.getSelectedModel()
                val downloadedModels = mutableSetOf<String>()
                
                val allAvailableModels = online.dortetor.transcriber.data.entity.AvailableModels.getAllModels()
                // The set is rebuilt from scratch, so names whose files are gone drop out; a throw
                // from any check leaves the previous set in place.
                allAvailableModels.forEach { model ->
                    val isDownloaded = modelRepository.isModelDownloaded(model)
                    Timber.d("Checking model ${model.name}: isDefault=${model.isDefault}, isDownloaded=$isDownloaded")
                    if (isDownloaded) {
                        downloadedModels.add(model.name)
                        Timber.d("Model ${model.name} added to downloadedModels")
                    }
                }
                
                // The error is not set here because it was already cleared at the start of this
                // refresh.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    selectedModelName = selectedModel.name,
                    downloadedModels = downloadedModels
                )
                
                Timber.d("Models refreshed. Selected: ${selectedModel.name}, Downloaded: $downloadedModels")
                
            } catch (e: Exception) {
                Timber.e(e, "Error refreshing models")
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = "Error refreshing models: ${e.message}"
                )
            }
        }
    }
    
    /**
     * Only one callback is kept; each call replaces the previous one, and selectModel and
     * deleteModel invoke whichever is set when they run.
     */
    fun setModelChangeCallback(callback: (String) -> Unit) {
        modelChangeCallback = callback
    }
}

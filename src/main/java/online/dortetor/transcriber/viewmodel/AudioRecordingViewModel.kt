package online.dortetor.transcriber.viewmodel

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import online.dortetor.transcriber.ads.InterstitialAdManager
import online.dortetor.transcriber.analytics.AnalyticsManager
import online.dortetor.transcriber.analytics.PostHogAnalytics
import online.dortetor.transcriber.audio.AudioDiagnosis
import online.dortetor.transcriber.audio.AudioError
import online.dortetor.transcriber.audio.AudioErrorHandler
import online.dortetor.transcriber.audio.AudioProcessor
import online.dortetor.transcriber.audio.AudioRecorder
import online.dortetor.transcriber.audio.AudioRecordingService
import online.dortetor.transcriber.audio.WaveletAnalysisResult
import online.dortetor.transcriber.data.entity.AvailableModels
import online.dortetor.transcriber.data.repository.NoteRepository
import online.dortetor.transcriber.data.repository.WorkingModelRepository
import online.dortetor.transcriber.mlkit.ImageOCRService
import online.dortetor.transcriber.repository.TagRepository
import online.dortetor.transcriber.storage.FileManager
import online.dortetor.transcriber.transcription.EnhancedTranscriptionData
import online.dortetor.transcriber.transcription.EnhancedTranscriptionService
import online.dortetor.transcriber.ui.components.ImportedAudioProcessor
import online.dortetor.transcriber.ui.session.SessionMode
import online.dortetor.transcriber.ui.settings.SettingsPreferencesManager
import timber.log.Timber

/**
 * ViewModel for managing audio recording state and operations.
 */
class AudioRecordingViewModel(application: Application) : AndroidViewModel(application) {
    
    /**
     * The application context is held rather than an Activity, so the ViewModel does not keep a
     * screen alive after it is destroyed.
     */
    internal val context: Context = application.applicationContext
    internal val fileManager = FileManager(context)
    private val errorHandler = AudioErrorHandler(context)
    private val transcriptionService = EnhancedTranscriptionService(context)
    private val interstitialAdManager = InterstitialAdManager()
    internal val audioProcessor = ImportedAudioProcessor(context) // Audio import preprocessing
    internal val imageOCRService = ImageOCRService(context) // ML Kit OCR for image to text
    private lateinit var noteRepository: NoteRepository
    private lateinit var tagRepository: TagRepository
    private val settingsPreferencesManager = SettingsPreferencesManager(context)
    private val workingModelRepository = WorkingModelRepository(context, settingsPreferencesManager)
    private val analyticsManager = AnalyticsManager.getInstance(context)
    
    // Recording service and connection
    private var recordingService: AudioRecordingService? = null
    /**
     * Holds the single active volume monitor, or null when none runs.
     */
    private var volumeMonitoringJob: Job? = null
    // Collectors of the currently bound service, or null when none run.
    private var serviceCollectorsJob: Job? = null
    // Live collector of nerd-mode utterance metas, or null when nerd mode is off.
    private var nerdMetaJob: Job? = null
    
    // Volume smoothing state
    internal var previousVolume = 0f
    internal var previousPreviousVolume = 0f
    internal val volumeSmoothingFactor = 0.6f
    internal val minimumVolumeChange = 0.02f
    internal val maxAmplitudeJump = 0.25f

    // Wavelet analysis of the current and previous audio frames
    internal var currentWaveletAnalysis: WaveletAnalysisResult? = null
    internal var previousWaveletAnalysis: WaveletAnalysisResult? = null
    
    // UI state for recording operations
    internal val _uiState = MutableStateFlow(AudioRecordingUiState())
    /**
     * A read-only view; only this class changes the state through _uiState.
     */
    val uiState: StateFlow<AudioRecordingUiState> = _uiState.asStateFlow()

    /**
     * One-shot signal emitted with the note ID when an APPEND_TO_EXISTING save finishes,
     * so the UI can refresh the open note editor. Consumers collect [appendCompleted]
     * and call `clearAppendCompleted()` after handling.
     */
    private val _appendCompleted = kotlinx.coroutines.flow.MutableStateFlow<String?>(null)
    val appendCompleted: StateFlow<String?> = _appendCompleted.asStateFlow()

    // Source of the next note, reported to analytics when it is saved
    internal var pendingNoteSource = "recording"

    /** Resets the one-shot event flow. Call after the consumer has handled the noteId. */
    fun clearAppendCompleted() { _appendCompleted.value = null }

    // Service connection
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // Unchecked cast: any binder that is not an AudioRecordingBinder throws
            // ClassCastException here.
            val binder = service as AudioRecordingService.AudioRecordingBinder
            recordingService = binder.getService()
            _uiState.update { it.copy(isServiceConnected = true) }
            
            // Start monitoring service state
            val svc = recordingService
            if (svc != null) {
                 // These collectors share one job, which is cancelled when the service is
                 // connected again or unbound.
                 serviceCollectorsJob?.cancel()
                 serviceCollectorsJob = viewModelScope.launch {
                     launch { collectRecordingState(svc, this@AudioRecordingViewModel) }
                     launch { collectRecordingDuration(svc, this@AudioRecordingViewModel) }
                     // Service event stream
                     launch { observeStreamingState(svc, this@AudioRecordingViewModel) }
                 }
                 // Pick up any tier metrics already in flight when we reconnect mid-session.
                 _uiState.update { it.copy(liveTierMetrics = svc.getLiveTierMetrics()) }
            }
            
            Timber.d("AudioRecordingService connected")
        }
        
        override fun onServiceDisconnected(name: ComponentName?) {
            recordingService = null
            _uiState.update { it.copy(isServiceConnected = false) }
            Timber.d("AudioRecordingService disconnected")
        }
    }
    
    init {
        initializeRepository()
        loadActiveModel()
        observeModelChanges()

        // Nerd-Mode: refresh `_uiState.recentUtteranceNerdMeta` from
        // the shared bus so the gated panel can render the
        // last few streaming-tier utterance metas.
        viewModelScope.launch {
            settingsPreferencesManager.nerdModeFlow.collect { on ->
                nerdMetaJob?.cancel()
                nerdMetaJob = null
                if (!on) {
                    _uiState.update { it.copy(recentUtteranceNerdMeta = null) }
                } else {
                    // The replay cache seeds the panel with metas emitted before nerd mode was
                    // switched on. The collector below then appends live ones.
                    val seeded = online.dortetor.transcriber.nerd.NerdModeBus.perUtteranceLidSignal
                        .replayCache
                    seeded.let { _uiState.update { st -> st.copy(recentUtteranceNerdMeta = it) } }
                    nerdMetaJob = viewModelScope.launch {
                        online.dortetor.transcriber.nerd.NerdModeBus.perUtteranceLidSignal.drop(seeded.size).collect { meta ->
                            _uiState.update { st ->
                                val current = st.recentUtteranceNerdMeta.orEmpty()
                                // The panel keeps at most the five newest metas. With five already
                                // shown and one new meta arriving, the six-item list is cut back
                                // to the last five, dropping the oldest.
                                st.copy(recentUtteranceNerdMeta = (current + meta).takeLast(5))
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Centralized error handling with user-friendly recovery options
     */
    internal fun handleError(error: AudioError) {
        // Log error with appropriate level
        errorHandler.handleError(error) { retryLastOperation() }
        
        // Update UI state
        _uiState.update { 
            // isProcessing is cleared with every error so the UI never stays stuck in the
            // processing state after a failure.
            it.copy(
                error = error,
                isProcessing = false
            )
        }
        
        Timber.e("Audio error handled: ${error.message}")
    }
    
    /**
     * Check if notification permission is granted (Android 13+ / API 33+)
     */
    private fun hasNotificationPermission(): Boolean {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Earlier versions grant
        // notifications without asking.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            // Notification permission not required on Android 12 and below
            true
        }
    }
    
    /**
     * Initialize repository components
     */
    private fun initializeRepository() {
        // Assignment happens asynchronously, so right after construction noteRepository and
        // tagRepository can still be unassigned. Callers must check isInitialized, as
        // saveTranscriptionResult does.
        viewModelScope.launch {
            try {
                noteRepository = NoteRepository.getInstance(context)
                tagRepository = TagRepository.getInstance(context)
            } catch (e: Exception) {
                Timber.e(e, "Failed to initialize repositories")
                handleError(AudioError.UnknownError(e))
            }
        }
    }
    
    /**
     * Load active model for quality indicator
     */
    private fun loadActiveModel() {
        viewModelScope.launch {
            try {
                val selectedModel = workingModelRepository.getSelectedModel()
                _uiState.update { 
                    it.copy(activeModel = selectedModel) 
                }
                Timber.d("Active model loaded: ${selectedModel.displayName}")
            } catch (e: Exception) {
                Timber.e(e, "Failed to load active model")
            }
        }
    }
    
    /**
     * Observe model changes for reactive UI updates
     */
    private fun observeModelChanges() {
        viewModelScope.launch {
            settingsPreferencesManager.settingsFlow.collect { settings ->
                // Reload active model when settings change
                loadActiveModel()
                Timber.d("Model settings updated, active model refreshed")
            }
        }
    }
    
    /**
     * Process and prepare audio data for transcription
     */
    @Deprecated("Replaced by startBackgroundTranscription - kept for reference")
    private suspend fun processAudioData(rawAudioData: FloatArray) {
        try {
            // Process audio for Whisper
            val processedAudio = AudioProcessor.processForWhisper(rawAudioData)
            
            // Create temp file for Whisper transcription
            val tempAudioFile = fileManager.createTempAudioFile()
            val audioRecorder = AudioRecorder(context)
            val saveSuccess = audioRecorder.saveToWavFile(processedAudio, tempAudioFile)
            
            if (!saveSuccess) {
                handleError(AudioError.ProcessingFailed)
                return
            }
            
            // Update UI state with completion (file is ready but not transcribed yet)
            _uiState.update { 
                it.copy(
                    audioFileReady = tempAudioFile
                ) 
            }
            
            Timber.d("Audio processing completed, file ready for transcription: ${tempAudioFile.name}")
            
        } catch (e: Exception) {
            Timber.e(e, "Error processing audio data")
            handleError(AudioError.UnknownError(e))
        }
    }
    
    /**
     * Start transcription in background service - returns immediately for async feedback
     */
    private suspend fun startBackgroundTranscription(rawAudioData: FloatArray) {
        try {
            // Process audio for Whisper
            val processedAudio = AudioProcessor.processForWhisper(rawAudioData)
            
            // Create temp file for transcription
            val tempAudioFile = fileManager.createTempAudioFile()
            val audioRecorder = AudioRecorder(context)
            val saveSuccess = audioRecorder.saveToWavFile(processedAudio, tempAudioFile)
            
            if (!saveSuccess) {
                tempAudioFile.delete()
                handleError(AudioError.ProcessingFailed)
                return
            }
            
            // Check notification permission for background transcription (Android 13+)
            val hasPermission = hasNotificationPermission()
            
            // Both branches start the same transcription service. Only isBlockingTranscription
            // differs: without notification permission the user gets no progress notification, so
            // the UI blocks and shows progress itself.
            if (hasPermission) {
                // Permission granted: Start background service (ASYNC)
                val serviceIntent = Intent(context, AudioRecordingService::class.java).apply {
                    action = "START_TRANSCRIPTION"
                    putExtra("audio_file_path", tempAudioFile.absolutePath)
                    putExtra("append_note_id", _uiState.value.selectedNoteId)
                }
                context.startService(serviceIntent)
                
                Timber.d("Background transcription started with notifications for file: ${tempAudioFile.name}")
                
                // Mark as non-blocking and update UI immediately
                _uiState.update { 
                    it.copy(
                        isProcessing = false,
                        isBlockingTranscription = false,
                        audioFileReady = tempAudioFile
                    ) 
                }
            } else {
                // Permission denied: Show blocking UI for transcription feedback
                Timber.d("Notification permission denied - using blocking UI for transcription feedback")
                
                _uiState.update { 
                    it.copy(
                        isProcessing = false,
                        isBlockingTranscription = true,
                        audioFileReady = tempAudioFile
                    ) 
                }
                
                // Still start service for transcription
                val serviceIntent = Intent(context, AudioRecordingService::class.java).apply {
                    action = "START_TRANSCRIPTION"
                    putExtra("audio_file_path", tempAudioFile.absolutePath)
                    putExtra("append_note_id", _uiState.value.selectedNoteId)
                }
                context.startService(serviceIntent)
            }
            
        } catch (e: Exception) {
            Timber.e(e, "Error starting transcription")
            handleError(AudioError.UnknownError(e))
        }
    }
    
    /**
     * Start volume monitoring for visual feedback using the connected service.
     */
    internal fun startVolumeMonitoring() {
        // Any earlier monitor is cancelled first, so at most one volume monitor runs at a time.
        volumeMonitoringJob?.cancel()
        
        volumeMonitoringJob = viewModelScope.launch {
            val service = recordingService
            // The service is read once when the job starts. If it is not bound yet, monitoring
            // does not begin and must be started again after connecting.
            if (service == null) {
                Timber.e("CRITICAL_BUG: recordingService is NULL in startVolumeMonitoring!")
                return@launch
            }
            Timber.e("VOLUME_MONITOR: Started with service connected = ${_uiState.value.isServiceConnected}")
            

            // Launched as a child of volumeMonitoringJob, so cancelling that job also stops
            // collectAudioData.
            launch { collectAudioData(service, this@AudioRecordingViewModel) }
        }
    }
    
    /**
     * Stop volume monitoring
     */
    internal fun stopVolumeMonitoring() {
        volumeMonitoringJob?.cancel()
        volumeMonitoringJob = null
        
        // Reset smoothing state
        previousVolume = 0f
        previousPreviousVolume = 0f
        

        
        _uiState.update { it.copy(volume = 0f) }
    }

    
    /**
     * Clear any error state
     */
    fun clearError() {
        _uiState.update { it.copy(error = null) }
    }

    /**
     * Clear the completed image import once the UI has handled it
     */
    fun clearImageImportCompleted() {
        _uiState.update { it.copy(imageImportCompleted = null) }
    }
    
    /**
     * Show interstitial ad after recording stops
     */
    fun showInterstitialAdOnRecordingStop(activity: Activity) {
        // Ad errors are swallowed so that stopping a recording never fails because of ads.
        try {
            // Show ad
            interstitialAdManager.showInterstitialAd(activity)
        } catch (e: Exception) {
            // Silent failure - don't impact recording flow when ads are unavailable
            Timber.w(e, "Failed to show interstitial ad - continuing normally")
        }
    }
    
    /**
     * Preload next interstitial ad for seamless transitions
     */
    fun preloadInterstitialAd(activity: Activity) {
        try {
            // Preload ad for better UX
            interstitialAdManager.preloadNextAd(activity)
        } catch (e: Exception) {
            // Silent failure - don't impact recording flow
            Timber.w(e, "Failed to preload interstitial ad - continuing normally")
        }
    }
    
    /**
     * Update permission status
     */
    fun updatePermissionStatus(granted: Boolean) {
        _uiState.update { it.copy(permissionGranted = granted) }
    }
    
    /**
     * Start audio recording using the service.
     */
    fun startRecording() {
        Timber.tag("RECORDING-STATE").d("startRecording() called - current state: recording=${_uiState.value.isRecording}, serviceConnected=${_uiState.value.isServiceConnected}")
        
        // Check permission first
        if (!_uiState.value.permissionGranted) {
            handleError(AudioError.PermissionDenied)
            return
        }
        
        // Guard against already recording
        if (_uiState.value.isRecording) {
            Timber.tag("RECORDING-STATE").w("Already recording - ignoring start request")
            return
        }

        // Analytics — which model was used for this note.
        pendingNoteSource = "recording"
        // Before loadActiveModel() has finished, activeModel is null, so analytics falls back to
        // the default model's name.
        val activeModelName = _uiState.value.activeModel?.name
            ?: AvailableModels.getDefaultModel().name
        PostHogAnalytics.recordingStarted(activeModelName)
        
        // Guard against service not connected
        val service = recordingService
        if (service == null) {
            Timber.tag("RECORDING-STATE").e("Recording service is null")
            handleError(AudioError.InitializationFailed)
            return
        }
        
        viewModelScope.launch {
            try {
                // Clear previous state before starting new recording
                _uiState.update { 
                    it.copy(
                        error = null,
                        audioFileReady = null,
                        transcriptionProgress = null
                    ) 
                }
                Timber.tag("RECORDING-STATE").d("State cleared for new recording")
                
                // Delegate start logic to the service
                val started = service.startRecording()
                
                if (!started) {
                    Timber.tag("RECORDING-STATE").e("Service startRecording() returned false")
                    handleError(AudioError.RecordingFailed)
                } else {
                    Timber.tag("RECORDING-STATE").d("Recording started successfully")
                }
                
            } catch (e: SecurityException) {
                Timber.tag("RECORDING-STATE").e(e, "Security exception during start")
                handleError(AudioError.PermissionDenied)
            } catch (e: Exception) {
                Timber.tag("RECORDING-STATE").e(e, "Exception during start")
                handleError(AudioError.UnknownError(e))
            }
        }
    }
    
    /**
     * Stop audio recording and trigger transcription via the service.
     */
    fun stopRecording() {
        Timber.tag("RECORDING-STATE").d("stopRecording() called - current state: recording=${_uiState.value.isRecording}")
        
        // Guard against not recording
        if (!_uiState.value.isRecording) {
            Timber.tag("RECORDING-STATE").w("Not currently recording - ignoring stop request")
            return
        }
        
        // Guard against service missing
        val service = recordingService
        if (service == null) {
            Timber.tag("RECORDING-STATE").e("Recording service is null during stop")
            handleError(AudioError.InitializationFailed)
            return
        }
        
        viewModelScope.launch {
            try {
                // Update UI to processing state immediately
                _uiState.update { it.copy(isProcessing = true) }
                
                Timber.tag("RECORDING-STATE").d("Stopping recording, will process in background")
                
                // Delegate stop logic to the service and get the raw audio data
                val audioData = service.stopRecording()
                
                Timber.tag("RECORDING-STATE").d("Service.stopRecording() returned: ${audioData?.size ?: 0} samples")
                
                // A null or empty sample array counts as a failed recording. No transcription is
                // started and no completion is logged.
                if (audioData != null && audioData.isNotEmpty()) {
                    // Analytics — recording finished with its duration.
                    val durationMs = _uiState.value.recordingDuration
                    PostHogAnalytics.recordingCompleted(durationMs)
                    startBackgroundTranscription(audioData)
                } else {
                    Timber.tag("RECORDING-STATE").e("No audio data received from service")
                    handleError(AudioError.ProcessingFailed)
                }
                
            } catch (e: Exception) {
                Timber.tag("RECORDING-STATE").e(e, "Exception during stop")
                handleError(AudioError.UnknownError(e))
            }
        }
    }

    /**
     * Edit the text of a live streaming segment in the recording service.
     */
    fun editLiveSegment(segmentId: String, text: String) {
        val service = recordingService
        if (service == null) {
            Timber.w("STREAMING: no service, edit of segment $segmentId dropped")
            return
        }
        viewModelScope.launch { editLiveSegment(service, segmentId, text) }
    }
    
    /**
     * Bind to the recording service for foreground service capabilities.
     */
    fun bindService() {
        val intent = Intent(context, AudioRecordingService::class.java)
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }
    
    /**
     * Unbind from the recording service.
     */
    fun unbindService() {
        try {
            // unbindService throws IllegalArgumentException when the connection is not bound.
            // Catching it lets this run twice, once from the UI and again from onCleared().
            context.unbindService(serviceConnection)
        } catch (e: IllegalArgumentException) {
            // Service not bound, ignore
            Timber.w("Service not bound when trying to unbind")
        }
        // onServiceConnected/onServiceDisconnected are not called for an explicit unbind (Android
        // only reports a disconnect when the bound service is lost), so the reference and the
        // connected flag are cleared here by hand.
        serviceCollectorsJob?.cancel()
        serviceCollectorsJob = null
        recordingService = null
        _uiState.update { it.copy(isServiceConnected = false) }
    }
    
    /**
     * Clear audio file reference after it has been saved, without deleting the file.
     */
    fun clearAudioFileAfterSave() {
        // Unlike clearAudioFile(), this keeps the file on disk, since it has been moved into
        // permanent storage.
        _uiState.update { it.copy(audioFileReady = null) }
    }

    fun clearAudioFile() {
        // The file is captured before the state is cleared because the delete runs later in a
        // coroutine.
        val file = _uiState.value.audioFileReady
        if (file != null) {
            viewModelScope.launch { clearAudioFile(file) }
        }
        _uiState.update { it.copy(audioFileReady = null) }
    }
    
    /**
     * Retry last operation after error
     */
    fun retryLastOperation() {
        // The state is captured before clearError() because clearError() sets error to null;
        // checking _uiState afterwards would always find no error and never retry.
        val currentState = _uiState.value
        clearError()
        
        // Retry based on what operation failed
        when {
            currentState.error != null && !currentState.isRecording -> {
                startRecording()
            }
        }
    }
    
    /**
     * Diagnostic method to check for audio-related issues
     */
    fun diagnoseAudioSystem(): AudioDiagnosis {
        return errorHandler.diagnoseAudioIssue()
    }
    
    /**
     * Save transcription result and create a note from the recorded audio
     */
    suspend fun saveTranscriptionResult(
        enhancedTranscriptionData: EnhancedTranscriptionData,
        audioFileName: String?,
        source: String = pendingNoteSource
    ): Result<String> {
        return try {
            // The repositories are assigned in a coroutine launched from init, so they may not
            // exist yet when a save arrives. Checking isInitialized returns a failure instead of
            // throwing UninitializedPropertyAccessException.
            if (!::noteRepository.isInitialized || !::tagRepository.isInitialized) {
                return Result.failure(IllegalStateException("Repositories not initialized"))
            }
            val currentState = _uiState.value
            val readyFile = currentState.audioFileReady

            // Move the recorded audio to permanent storage when an audio file is wanted
            val savedAudioFileName = if (audioFileName != null && readyFile != null) {
                try {
                    fileManager.savePermanentAudioFile(readyFile).name
                } catch (e: Exception) {
                    Timber.e(e, "Failed to save permanent audio file, proceeding without audio")
                    null
                }
            } else {
                audioFileName
            }

            when (currentState.sessionMode) {
                SessionMode.NEW_NOTE -> {
                    val result = noteRepository.saveTranscriptionAsNote(
                        enhancedTranscriptionData.originalText,
                        enhancedTranscriptionData.enhancedText,
                        enhancedTranscriptionData.audioLengthMs,
                        savedAudioFileName,
                        enhancedTranscriptionData.detectedLanguage,
                        enhancedTranscriptionData.confidence,
                        enhancedTranscriptionData.modelUsed
                    )
                    // Tags are applied only after the note is saved. A tag failure is logged and
                    // the note's success result is still returned.
                    if (result.isSuccess && enhancedTranscriptionData.autoGeneratedTags.isNotEmpty()) {
                        // getOrThrow cannot throw here because isSuccess was checked just above.
                        val noteId = result.getOrThrow()
                        try {
                            for (tag in enhancedTranscriptionData.autoGeneratedTags) {
                                val savedTag = tagRepository.createOrGetTag(tag.name, true)
                                tagRepository.assignTagToNote(noteId, savedTag.id)
                            }
                            Timber.d("Applied ${enhancedTranscriptionData.autoGeneratedTags.size} auto-generated tags to note $noteId")
                        } catch (e: Exception) {
                            Timber.w(e, "Failed to apply auto-generated tags, but note was saved successfully")
                        }
                    }
                    if (result.isSuccess) {
                        PostHogAnalytics.noteCreated(
                            source,
                            enhancedTranscriptionData.modelUsed,
                            enhancedTranscriptionData.detectedLanguage
                        )
                    }
                    result
                }
                SessionMode.APPEND_TO_EXISTING -> {
                    val noteId = currentState.selectedNoteId
                    if (noteId != null) {
                        // Prefer the enhanced text, fall back to the original when it is blank
                        val textToAppend = enhancedTranscriptionData.enhancedText.takeIf { it.isNotBlank() }
                            ?: enhancedTranscriptionData.originalText
                        // appendToNote joins the texts as given, so the new segment brings its own space.
                        val appendResult = noteRepository.appendToNote(noteId, " $textToAppend")
                        if (appendResult.isSuccess && enhancedTranscriptionData.autoGeneratedTags.isNotEmpty()) {
                            try {
                                for (tag in enhancedTranscriptionData.autoGeneratedTags) {
                                    val savedTag = tagRepository.createOrGetTag(tag.name, true)
                                    tagRepository.assignTagToNote(noteId, savedTag.id)
                                }
                                Timber.d("Applied ${enhancedTranscriptionData.autoGeneratedTags.size} auto-generated tags to existing note $noteId")
                            } catch (e: Exception) {
                                Timber.w(e, "Failed to apply auto-generated tags to existing note, but content was appended successfully")
                            }
                        }
                        if (appendResult.isSuccess) {
                            // The one-shot signal fires only after a successful append. The
                            // consumer resets it with clearAppendCompleted().
                            _appendCompleted.value = noteId
                            Result.success(noteId)
                        } else {
                            // map leaves a failure untouched, so the append error is returned as
                            // is, typed as Result<String>.
                            appendResult.map { noteId }
                        }
                    } else {
                        Timber.w("Append mode selected but no note ID provided, creating new note")
                        // Switching to NEW_NOTE before the recursive call makes the retry take the
                        // NEW_NOTE branch; without it the call would land in this branch again and
                        // recurse without end.
                        _uiState.update { it.copy(sessionMode = SessionMode.NEW_NOTE) }
                        saveTranscriptionResult(enhancedTranscriptionData, audioFileName, source)
                    }
                }
            }
        } catch (e: Exception) {
            Timber.e(e, "Error saving transcription result")
            Result.failure(e)
        }
    }

    /**
     * Set the session mode and, for appending, the note to append to
     */
    fun setSessionMode(sessionMode: SessionMode, selectedNoteId: String? = null) {
        _uiState.update {
            it.copy(
                sessionMode = sessionMode,
                selectedNoteId = if (sessionMode == SessionMode.APPEND_TO_EXISTING) selectedNoteId else null
            )
        }
        Timber.d("Session mode set to: $sessionMode, noteId: $selectedNoteId")
        try {
            // An analytics failure must not block changing the session mode, so it is only logged.
            analyticsManager.logRecordingStarted(
                if (sessionMode == SessionMode.NEW_NOTE) "new_note" else "append_existing"
            )
        } catch (e: Exception) {
            Timber.w(e, "Failed to log session mode analytics")
        }
    }

    /**
     * Import audio file with preprocessing
     */
    fun importAudioFile(importedFile: File) {
        viewModelScope.launch { importAudio(importedFile) }
    }

    /**
     * Import images using OCR text recognition and create notes
     * 
     * @param importedFiles List of image files to process
     */
    fun importImageFiles(importedFiles: List<File>) {
        viewModelScope.launch { importImages(importedFiles) }
    }

    override fun onCleared() {
        super.onCleared()
        // The volume monitor is cancelled before unbinding so it stops reading from the service
        // being released.
        volumeMonitoringJob?.cancel()
        unbindService()
        transcriptionService.release()
        imageOCRService.release()
        CoroutineScope(Dispatchers.IO).launch {
            fileManager.cleanupTempFiles()
        }
    }
}

/*
 * Runs recording, transcription and note saving as an Android service that stays in the foreground
 * while audio is captured, transcribed or polished. Starting a recording brings up the recorder, a
 * recording notification, an optional live streaming engine and a watcher for the time cap.
 * Stopping hands the samples back to the caller, and audio files then pass through a single queue
 * that turns each one into a new or appended note. A recording's text comes from the streamed
 * transcript when the engine has one, otherwise from a batch pass of the transcription service.
 * Streamed notes with provisional segments are then polished in the background. The recording,
 * transcribing and polishing flows decide when the foreground ends, and UI callbacks report
 * banners and saved notes.
 */
package online.dortetor.transcriber.audio

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import androidx.core.app.NotificationCompat
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import online.dortetor.transcriber.R
import online.dortetor.transcriber.analytics.AnalyticsManager
import online.dortetor.transcriber.analytics.PostHogAnalytics
import online.dortetor.transcriber.data.database.SimpleVoxaNotesDatabase
import online.dortetor.transcriber.data.entity.AvailableModels
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.data.entity.NoteColor
import online.dortetor.transcriber.data.repository.NoteRepository
import online.dortetor.transcriber.data.repository.WorkingModelRepository
import online.dortetor.transcriber.history.NoteHistoryService
import online.dortetor.transcriber.storage.FileManager
import online.dortetor.transcriber.streaming.LiveTierMetrics
import online.dortetor.transcriber.streaming.PolishedNoteWriter
import online.dortetor.transcriber.streaming.StreamingTranscriptionEngine
import online.dortetor.transcriber.transcription.TranscriptionResult
import online.dortetor.transcriber.transcription.TranscriptionService
import online.dortetor.transcriber.ui.settings.SettingsPreferencesManager
import timber.log.Timber

/**
 * Clients either send intents handled in onStartCommand or bind and call methods directly; the
 * static instance set in onCreate is a third route to the same object.
 */
class AudioRecordingService : Service() {

    /**
     * Created in onCreate, so every accessor that reads it throws before the service is created;
     * other classes can read it, but only this class assigns it.
     */
    lateinit var audioRecorder: AudioRecorder
        private set
    /**
     * Batch model: released before the streaming engine starts and again in onDestroy, with
     * initialize called before each batch pass.
     */
    private lateinit var transcriptionService: TranscriptionService
    /**
     * Obtained once in onCreate and used for new notes, appends and recovered notes alike.
     */
    internal lateinit var noteRepository: NoteRepository
    private lateinit var analyticsManager: AnalyticsManager
    private lateinit var settingsManager: SettingsPreferencesManager
    /**
     * SupervisorJob keeps a failed child from cancelling its siblings, so a failed polish does not
     * end the queue processor; onDestroy cancels the scope, which ends every job launched here,
     * including work the streaming engine runs on it.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    // Writes streamed and polished text back into the saved note.
    private val noteTextWriter: PolishedNoteWriter =
        NoteTextWriter(this)

    // Streaming transcription engine.
    internal lateinit var streamingEngine: StreamingTranscriptionEngine

    // Whether a background polish of a saved note is running.
    private val _isPolishing = MutableStateFlow(false)
    /**
     * Set before the polish coroutine launches, so the queue processor's cleanup, which may run
     * right after, already sees it and keeps the foreground.
     */
    val isPolishing: StateFlow<Boolean> = _isPolishing.asStateFlow()

    // Transcription state management
    private val _isTranscribing = MutableStateFlow(false)
    /**
     * Progress text moves through transcribing, loading, processing and saving to a final success
     * or failure message; it is not reset when the queue empties, so the last message stays
     * readable.
     */
    private val _transcriptionProgress = MutableStateFlow("")
    val isTranscribing: StateFlow<Boolean> = _isTranscribing.asStateFlow()
    val transcriptionProgress: StateFlow<String> = _transcriptionProgress.asStateFlow()

    // Queue for multiple transcription requests
    private val transcriptionQueue = ConcurrentLinkedQueue<QueuedTranscription>()
    /**
     * Set by compareAndSet when a processor starts and cleared in its finally, so at most one
     * coroutine drains the queue at a time; the concurrent queue above takes adds from any caller
     * thread while the processor polls on the IO dispatcher.
     */
    private val _isProcessingQueue = AtomicBoolean(false)
    
    /**
     * A null appendNoteId makes a new note, otherwise the text is appended to that note; only the
     * source "recording" lets transcribeSingleFile use the streamed transcript.
     */
    private data class QueuedTranscription(val audioFile: File, val source: String, val appendNoteId: String? = null)
    
    // Callback for showing top notifications in the UI
    var onShowTopNotification: ((String, String, String?) -> Unit)? = null
    // Callback for each transcription that ends in a saved note (the UI counts it for the rating prompt)
    var onNoteSaved: (() -> Unit)? = null
    /**
     * Wall-clock start of the current recording; 0 means no session is open, so stopRecording logs
     * a completed session only once per successful start.
     */
    private var recordingStartTime: Long = 0L
    /**
     * Collects the recording duration for the time cap; replaced on each start.
     */
    private var durationWatcher: Job? = null
    
    /**
     * Every bind returns this same binder, so bound callers share flows and callbacks with intent
     * callers.
     */
    private val binder = AudioRecordingBinder()

    /**
     * Hands out the service object itself rather than a proxy, so it serves only callers in the
     * same process.
     */
    inner class AudioRecordingBinder : Binder() {
        fun getService(): AudioRecordingService = this@AudioRecordingService
    }

    companion object {
        /**
         * Each notification has its own ID so it can be replaced or cancelled alone; the failure
         * ID differs from the progress ID because the progress notification is cancelled in
         * transcribeSingleFile's finally right after a failure is posted.
         */
        const val NOTIFICATION_ID = 1001
        const val TRANSCRIPTION_NOTIFICATION_ID = 1002
        const val POLISH_NOTIFICATION_ID = 1003
        const val TRANSCRIPTION_FAILED_NOTIFICATION_ID = 1004
        /**
         * These must match the channels created in createNotificationChannels before any
         * notification is posted on them.
         */
        const val CHANNEL_ID = "audio_recording_channel"
        const val TRANSCRIPTION_CHANNEL_ID = "transcription_processing_channel"
        const val POLISH_CHANNEL_ID = "transcription_polish_channel"
        /**
         * Read by onStartCommand; the transcription action also reads the "audio_file_path" and
         * "append_note_id" extras and EXTRA_TRANSCRIPTION_SOURCE.
         */
        const val ACTION_START_RECORDING = "START_RECORDING"
        const val ACTION_STOP_RECORDING = "STOP_RECORDING"
        const val ACTION_START_TRANSCRIPTION = "START_TRANSCRIPTION"
        const val EXTRA_TRANSCRIPTION_SOURCE = "transcription_source"
        
        /**
         * Set at the start of onCreate and cleared at the end of onDestroy; getInstance returns
         * null outside that window.
         */
        private var serviceInstance: AudioRecordingService? = null
        
        fun getInstance(): AudioRecordingService? = serviceInstance

        // Recordings are capped at 10 minutes.
        private const val MAX_RECORDING_MS = 10 * 60 * 1000L
        /**
         * The cap above is 10 × 60 × 1000 = 600 000 ms. audioDurationMs subtracts this header
         * first: a 320 044-byte file leaves 320 000 bytes, so 320 000 × 1000 / 32 000 = 10 000 ms;
         * a file shorter than the header gives 0, not a negative length.
         */
        private const val WAV_HEADER_BYTES = 44L
    }

    // 16 kHz, 16-bit mono PCM: 32 000 bytes of audio per second, after the WAV header.
    private fun audioDurationMs(audioFile: File): Long =
        ((audioFile.length() - WAV_HEADER_BYTES).coerceAtLeast(0L) * 1000L) / 32_000L

    /** Stops the recording at the time cap and transcribes what was captured. */
    internal fun autoStopAndTranscribe() {
        // Runs on the main dispatcher of serviceScope; only the file write below moves to IO.
        serviceScope.launch {
            val samples = stopRecording()
            // With no samples, stopRecording has already released the streaming session, so
            // nothing is saved or queued.
            if (samples == null || samples.isEmpty()) {
                Timber.e("Auto-stop produced no audio")
                return@launch
            }
            // AutoStopRecordingSaver gets the samples and this service; a null result means no
            // file to transcribe.
            val tempFile = withContext(Dispatchers.IO) { AutoStopRecordingSaver(samples, this@AudioRecordingService).save() }
            if (tempFile != null) {
                onShowTopNotification?.invoke(getString(R.string.recording_limit_reached), "⏱️", null)
                // Source "recording" lets the queued job use the streamed transcript when it runs.
                startBackgroundTranscription(tempFile, "recording")
            } else {
                onShowTopNotification?.invoke(getString(R.string.recording_limit_failed), "⚠️", null)
            }
        }
    }
    
    /**
     * These three read audioRecorder, so they work only after onCreate has run.
     */
    fun isRecording(): StateFlow<Boolean> = audioRecorder.isRecording
    
    fun getRecordingDuration(): StateFlow<Long> = audioRecorder.recordingDuration
    
    fun getAudioData(): StateFlow<FloatArray?> = audioRecorder.audioData

    /** Live streaming engine state. */
    fun getStreamingState(): StateFlow<StreamingTranscriptionEngine.State> =
        streamingEngine.state

    /** Metrics of the live streaming tier. */
    fun getLiveTierMetrics(): LiveTierMetrics = streamingEngine.metrics

    /**
     * Order matters: the recorder, repositories and settings must exist before the streaming
     * engine is built from them, the channels must exist before any notification is posted, and
     * recovery runs last because it uses both the engine and the note repository.
     */
    override fun onCreate() {
        super.onCreate()
        // Set first so getInstance already returns this service while the rest of creation runs.
        serviceInstance = this

        audioRecorder = AudioRecorder(this)
        audioRecorder.initializeBluetooth()
        transcriptionService = TranscriptionService(this)

        // Get repositories
        noteRepository = runBlocking { NoteRepository.getInstance(this@AudioRecordingService) }
        analyticsManager = AnalyticsManager.getInstance(this)
        settingsManager = SettingsPreferencesManager(this)

        // Streaming transcription engine, backed by the shared model repository and the
        // transcript segment table.
        val modelRepository = WorkingModelRepository.getInstance(this, settingsManager)
        // The engine shares the recorder, the note writer and serviceScope, so its coroutines end
        // when onDestroy cancels the scope.
        streamingEngine = StreamingTranscriptionEngine(
            context = this,
            recorder = audioRecorder,
            settingsManager = settingsManager,
            modelRepository = modelRepository,
            segmentDao = SimpleVoxaNotesDatabase.getDatabase(this).transcriptSegmentDao(),
            noteWriter = noteTextWriter,
            scope = serviceScope
        )

        createNotificationChannels()
        // Launches on IO and returns at once, so onCreate finishes before any recovered note is
        // saved.
        recoverInterruptedRecordings()
        Timber.d("AudioRecordingService created")
    }
    
    override fun onBind(intent: Intent?): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or an unknown action does nothing.
        when (intent?.action) {
            ACTION_START_RECORDING -> {
                startRecording()
            }
            ACTION_STOP_RECORDING -> {
                // The samples returned here are not transcribed; stopSelf stops the service only
                // once no client is still bound.
                stopRecording()
                stopSelf()
            }
            ACTION_START_TRANSCRIPTION -> {
                // A missing path skips the request silently; a missing source defaults to
                // "recording" and a missing append ID makes a new note.
                val audioFilePath = intent.getStringExtra("audio_file_path")
                val source = intent.getStringExtra(EXTRA_TRANSCRIPTION_SOURCE)
                    ?: "recording"
                audioFilePath?.let { filePath ->
                    startBackgroundTranscription(File(filePath), source, intent.getStringExtra("append_note_id"))
                }
            }
        }
        // START_NOT_STICKY: after the system kills the service it is not recreated unless new
        // intents are pending.
        return START_NOT_STICKY
    }
    
    /**
     * Creating a channel that already exists does not change its importance, so the levels below
     * take effect only when a channel is first created on a device.
     */
    private fun createNotificationChannels() {
        val notificationManager = getSystemService(NotificationManager::class.java)
        
        // Recording notification channel
        val recordingChannel = NotificationChannel(
            CHANNEL_ID,
            "Audio Recording",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Ongoing audio recording notification"
            setSound(null, null)
        }
        
        // Transcription notification channel for background processing
        val transcriptionChannel = NotificationChannel(
            TRANSCRIPTION_CHANNEL_ID,
            "Transcription Processing",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Background transcription processing - shows progress when converting audio to text"
            setSound(null, null)  // No sound
            enableVibration(true)
            // The pattern waits 0 ms, then vibrates for 300 ms.
            vibrationPattern = longArrayOf(0, 300L)  // Short vibration
            setShowBadge(true)
        }

        // Low-importance channel for the quiet, post-save background polish.
        val polishChannel = NotificationChannel(
            POLISH_CHANNEL_ID,
            "Transcription Polishing",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Improving a saved note in the background"
            setSound(null, null)
            enableVibration(false)
            setShowBadge(false)
        }

        // When the manager is unavailable the channels are skipped without an error.
        notificationManager?.createNotificationChannel(recordingChannel)
        notificationManager?.createNotificationChannel(transcriptionChannel)
        notificationManager?.createNotificationChannel(polishChannel)
    }

    /**
     * Returns the recorder's start result; on success the service goes foreground before streaming
     * and the banner start, on failure it asks to stop itself.
     */
    fun startRecording(): Boolean {
        val success = audioRecorder.startRecording()

        if (success) {
            // Taken only after the recorder succeeds, so a failed start leaves 0 and stopRecording
            // logs no session.
            recordingStartTime = System.currentTimeMillis()

            // The recording notification stays the foreground notification until stopRecording
            // removes it.
            startForeground(NOTIFICATION_ID, createRecordingNotification())

            // Returns at once; the setting check and engine start run in a coroutine, so streaming
            // may begin shortly after capture.
            startStreamingIfEnabled()

            // Show Top Notification
            Timber.d("TOP_NOTIFICATION: Invoking callback - Recording started")
            onShowTopNotification?.invoke("Recording started...", "🎙️", null)
            Timber.d("TOP_NOTIFICATION: Callback invoked successfully")

            val bluetoothConnected = audioRecorder.isBluetoothConnected()
            val bluetoothActive = audioRecorder.isBluetoothActive()
            // SCO activity takes precedence over a bare connection: active false with connected
            // true gives the FORCED line.
            val bluetoothStatus = when {
                bluetoothActive -> "ACTIVE (Recording from Bluetooth with SCO)"
                bluetoothConnected -> "FORCED (Recording from Bluetooth without SCO 🔥)"
                else -> "DISCONNECTED (Using device microphone)"
            }
            Timber.d("[BT-ROUTING-FIX] 🎬 RECORDING STARTED: Service active, Bluetooth: $bluetoothStatus")

            // Either flag counts as Bluetooth, so a connected headset without SCO is still logged
            // as bluetooth_mic.
            val audioSource = if (!bluetoothActive && !bluetoothConnected) "device_mic" else "bluetooth_mic"
            analyticsManager.logRecordingSessionStarted(audioSource, isBluetoothActive = bluetoothActive)

            // One watcher per recording: the previous one would auto-stop this recording again.
            durationWatcher?.cancel()
            // Collects the duration flow with a RecordingDurationCollector built from this
            // service.
            durationWatcher = serviceScope.launch {
                // Auto-stop on the hard time limit.
                audioRecorder.recordingDuration.collect(RecordingDurationCollector(this@AudioRecordingService))
            }
        } else {
            val bluetoothConnected = audioRecorder.isBluetoothConnected()
            
            if (bluetoothConnected) {
                Timber.e("❌ RECORDING FAILED: AudioRecorder failed despite Bluetooth being connected and forced")
            } else {
                Timber.e("❌ RECORDING FAILED: AudioRecorder could not start")
            }
            // No foreground was entered on this path; stopSelf asks the system to stop the
            // service.
            stopSelf()
        }
        return success
    }

    /**
     * Returns the recorder's samples, null or empty when nothing was captured; the caller decides
     * whether they become a transcription.
     */
    fun stopRecording(): FloatArray? {
        Timber.tag("RECORDING-STATE").d("AudioRecordingService.stopRecording() called")
        val samples = audioRecorder.stopRecording()
        
        // Example: a start at 1 000 ms and a stop at 61 000 ms wall clock logs 60 000 ms; the
        // reset to 0 keeps a second stop from logging again.
        if (recordingStartTime > 0) {
            val recordingDuration = System.currentTimeMillis() - recordingStartTime
            val bluetoothActive = audioRecorder.isBluetoothActive()
            val bluetoothConnected = audioRecorder.isBluetoothConnected()
            val audioSource = if (!bluetoothActive && !bluetoothConnected) "device_mic" else "bluetooth_mic"
            
            analyticsManager.logRecordingSessionCompleted(recordingDuration, audioSource, samples?.size, false)
            recordingStartTime = 0L
        }

        // Leaves the foreground and removes its notification on every stop, even one with no
        // session open.
        stopForeground(STOP_FOREGROUND_REMOVE)
        Timber.tag("RECORDING-STATE")
            .d("Service stopped recording - result: ${samples?.size ?: 0} samples")

        // No audio means no note to save, so release the streaming session here. Otherwise the
        // transcription snapshots the session first and then releases the engine itself.
        if (samples == null || samples.isEmpty()) {
            // Release runs in a coroutine, so it may finish after this method returns.
            serviceScope.launch { streamingEngine.release() }
        }
        return samples
    }

    /**
     * JvmOverloads gives Java callers overloads for the default source and append ID.
     */
    @JvmOverloads
    fun startBackgroundTranscription(audioFile: File, source: String = "recording", appendNoteId: String? = null) {
        // Each call adds one job; the same file queued twice is transcribed twice.
        transcriptionQueue.add(QueuedTranscription(audioFile, source, appendNoteId))
        Timber.d("Queued transcription for file: ${audioFile.name} (queue size: ${transcriptionQueue.size})")
        
        // Returns at once when a processor is already draining; that processor picks up this item
        // in its loop or in its restart check.
        processTranscriptionQueue()
    }
    
    private fun processTranscriptionQueue() {
        // Prevent multiple queue processors from running simultaneously
        if (!_isProcessingQueue.compareAndSet(false, true)) {
            Timber.d("Transcription queue processor already running")
            return
        }
        
        // Jobs run one after another in queue order, each awaiting transcribeSingleFile, so only
        // one transcription runs at a time.
        serviceScope.launch(Dispatchers.IO) {
            try {
                while (true) {
                    // poll returns null on an empty queue, which ends the loop.
                    val queuedItem = transcriptionQueue.poll() ?: break
                    Timber.d("Processing queued transcription: ${queuedItem.audioFile.name} (remaining: ${transcriptionQueue.size})")
                    transcribeSingleFile(queuedItem.audioFile, queuedItem.source, queuedItem.appendNoteId)
                }
            } finally {
                // Cleared before the emptiness check below: an item added after the last poll but
                // before this line saw the flag still set and returned, so the check launches a
                // new processor for it.
                _isProcessingQueue.set(false)
                _isTranscribing.value = false
                
                // Keep the foreground notification while a background polish or a recording is still running.
                if (!_isPolishing.value && !audioRecorder.isRecording.value) {
                    stopForeground(STOP_FOREGROUND_REMOVE)
                }
                
                // If new items were added while processing, restart the processor
                if (transcriptionQueue.isNotEmpty()) {
                    processTranscriptionQueue()
                }
            }
        }
    }
    
    /**
     * Each orphan session the engine reports becomes a new note without audio, saved with the
     * model that session used.
     */
    private fun recoverInterruptedRecordings() {
        serviceScope.launch(Dispatchers.IO) {
            // A failure here ends the whole pass, so no note is saved from it.
            val recoveries = try {
                streamingEngine.recoverOrphanSessions()
            } catch (e: Exception) {
                Timber.e(e, "STREAMING: recovery failed")
                return@launch
            }
            if (recoveries.isEmpty()) return@launch

            recoveries.forEach { recovery ->
                val note = Note(
                    transcribedText = recovery.text,
                    createdAt = System.currentTimeMillis(),
                    updatedAt = System.currentTimeMillis(),
                    color = NoteColor.DEFAULT.hexValue,
                    modelUsed = recovery.modelName
                )
                // Each save is checked on its own; a failed one is only logged and the loop moves
                // on to the next recovery.
                val result = noteRepository.saveNote(note)
                Timber.i(
                    "STREAMING: recovered note saved=${result.isSuccess} " +
                        "segments=${recovery.recoveredSegments} lost=${recovery.lostSegments}"
                )
                // The banner carries the recovered text as its preview.
                if (result.isSuccess) {
                    onShowTopNotification?.invoke(
                        "Recovered a recording that was interrupted",
                        "♻️",
                        recovery.text
                    )
                }
            }
        }
    }

    /**
     * Stops the live stream and returns its transcript, or null when streaming was not active or
     * produced no text; in that case the engine is released for a single batch pass.
     */
    private suspend fun snapshotStreamedTranscript(): StreamingTranscriptionEngine.Snapshot? {
        // When the engine is not active, null is returned without calling release.
        if (!streamingEngine.isActive()) return null
        // A thrown snapshot is handled like an empty one.
        val snapshot = try {
            streamingEngine.stopAndSnapshot()
        } catch (e: Exception) {
            Timber.e(e, "STREAMING: snapshot failed")
            null
        }
        // A non-null return leaves the engine held: the caller must release it or hand it to the
        // polish, which releases it.
        if (snapshot != null && !snapshot.isEmpty) return snapshot
        Timber.w("STREAMING: no text at the stop, falling back to a single pass")
        // Reached on both the empty and the failed snapshot paths, before the batch pass runs.
        streamingEngine.release()
        return null
    }

    private fun startStreamingIfEnabled() {
        serviceScope.launch {
            val enabled = try {
                // first reads the current value once, so changing the setting mid-recording does
                // not affect this one.
                settingsManager.streamingTranscriptionFlow.first()
            } catch (e: Exception) {
                Timber.w(e, "STREAMING: cannot read setting, staying on the batch path")
                false
            }
            if (!enabled) {
                Timber.d("STREAMING: disabled by setting")
                return@launch
            }
            // Free the batch transcription model before the streaming engine starts.
            transcriptionService.release()
            val started = streamingEngine.start()
            if (!started) {
                Timber.w("STREAMING: engine did not start, staying on the batch path")
            }
        }
    }

    /**
     * Turns one audio file into text, saves it as a new note or appends it, then reports the
     * result; every failure is caught here so the queue loop goes on to the next item, and the
     * progress notification is cancelled on every path.
     */
    private suspend fun transcribeSingleFile(audioFile: File, source: String, appendNoteId: String? = null) {
        val startTime = System.currentTimeMillis()
        // Starts with the default name so failure analytics carry a model name even when the
        // failure happens before a model is known.
        var modelName = AvailableModels.getDefaultModel().name
        
        try {
            // Show transcription notification only when actually processing
            _isTranscribing.value = true
            _transcriptionProgress.value = "Transcribing audio..."
            // If the foreground is refused, the progress notification is posted instead and the
            // work goes on.
            enterForeground(TRANSCRIPTION_NOTIFICATION_ID, createTranscriptionNotification("Initializing..."))

            // Brief pause
            delay(500)
            
            Timber.d("Starting background transcription for file: ${audioFile.absolutePath}")

            // Recordings use the streamed transcript when there is one; otherwise a single batch pass runs.
            val streamed = if (source == "recording") snapshotStreamedTranscript() else null

            // Each of these is assigned exactly once in one branch below, so the save step never
            // reads an unset value.
            val transcriptionText: String
            val actualModelName: String
            val audioLengthMs: Long
            val processingTimeMs: Long

            // Non-null only for source "recording" when the engine had text at the stop.
            if (streamed != null) {
                val snapshot = streamed
                modelName = snapshot.modelName
                PostHogAnalytics.transcriptionStarted(modelName, source)
                transcriptionText = snapshot.text
                actualModelName = snapshot.modelName
                // With no batch result, length comes from the file size and processing time is the
                // time since this method started, including the 500 ms pause.
                audioLengthMs = audioDurationMs(audioFile)
                processingTimeMs = System.currentTimeMillis() - startTime
                Timber.i(
                    "STREAMING: note text ready ${processingTimeMs}ms after the stop, " +
                        "${snapshot.segments} segments, ${snapshot.provisionalSegments} " +
                        "still to polish"
                )
            } else {
                _transcriptionProgress.value = "Loading transcription model..."
                updateTranscriptionNotification("Loading model...")

                // An initialize error becomes an exception and is handled by the generic catch
                // below, with analytics and a banner.
                val initResult = transcriptionService.initialize()
                if (initResult is TranscriptionResult.Error) {
                    throw Exception("Failed to initialize transcription: ${initResult.message}")
                }

                _transcriptionProgress.value = "Processing audio..."
                updateTranscriptionNotification("Processing audio...")

                // Report the model the transcription service actually uses.
                modelName = transcriptionService.getActiveModelName() ?: AvailableModels.getDefaultModel().name
                PostHogAnalytics.transcriptionStarted(modelName, source)

                // The Error branch throws, so the four values are assigned only on Success.
                val transcriptionResult = transcriptionService.transcribeAudio(audioFile)
                when (transcriptionResult) {
                    is TranscriptionResult.Success -> {
                        val data = transcriptionResult.data
                        transcriptionText = data.text
                        // Read again after the pass for the model actually used.
                        actualModelName = transcriptionService.getActiveModelName() ?: AvailableModels.getDefaultModel().name
                        audioLengthMs = data.audioLengthMs
                        processingTimeMs = data.processingTimeMs
                    }
                    is TranscriptionResult.Error -> {
                        throw Exception("Transcription failed: ${transcriptionResult.message}")
                    }
                }
            }

            _transcriptionProgress.value = "Saving note..."
            updateTranscriptionNotification("Saving note...")

            // Keep a permanent copy of the audio with the note.
            val permanentFileName: String? = try {
                // If copying the audio fails, audioFileName stays null but the note is still
                // saved.
                FileManager(this@AudioRecordingService).savePermanentAudioFile(audioFile).name
            } catch (e: Exception) {
                Timber.e(e, "AudioRecordingService failed to save permanent audio file")
                null
            }

            // Create note
            val note = Note(
                transcribedText = transcriptionText,
                createdAt = System.currentTimeMillis(),
                updatedAt = System.currentTimeMillis(),
                audioFileName = permanentFileName,
                color = NoteColor.DEFAULT.hexValue,
                modelUsed = actualModelName
            )

            // Save note
            PostHogAnalytics.transcriptionCompleted(note.modelUsed, audioLengthMs, processingTimeMs, source)
            // A recording for an existing note lands after its text as a new coloured segment.
            val saveResult = if (appendNoteId != null) noteRepository.appendToNote(appendNoteId, " $transcriptionText") else noteRepository.saveNote(note)

            // On the append path this note object is never stored; its text and model feed only
            // analytics and the banner, and the polish uses appendNoteId.
            if (saveResult.isSuccess) {
                // Streamed notes with provisional segments are polished in the background, which
                // releases the engine when done; otherwise the engine is released here.
                if (streamed != null) {
                    // With 0 provisional segments the snapshot is final and the engine is freed
                    // here; with, say, 3 the polish takes over the engine and releases it when
                    // done.
                    if (streamed.provisionalSegments > 0) {
                        polishNoteInBackground(appendNoteId ?: note.id, streamed.provisionalSegments)
                    } else {
                        streamingEngine.release()
                    }
                }
                PostHogAnalytics.noteCreated(source, note.modelUsed)
                // History tracks only new notes; appends skip it.
                if (appendNoteId == null) {
                    NoteHistoryService(SimpleVoxaNotesDatabase.getDatabase(this@AudioRecordingService).noteHistoryDao())
                        .trackNoteCreation(note)
                }
                _transcriptionProgress.value = "Note saved successfully"
                updateTranscriptionNotification("Note saved successfully")

                Timber.d("Background transcription completed and note saved: ${generateNoteTitle(note.transcribedText)}")

                // Show success Top Notification with note preview
                onShowTopNotification?.invoke(
                    "Transcription complete! Note saved",
                    "✅",
                    note.transcribedText
                )
                // Fires once per successful save, new or appended; the 1.5 s pause after it keeps
                // the success text visible before finally cancels the notification.
                onNoteSaved?.invoke()

                // Give time for the success message to be visible
                delay(1500)
            } else {
                throw Exception("Failed to save note: ${saveResult.exceptionOrNull()?.message}")
            }
            
        } catch (e: OutOfMemoryError) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch; this path
            // sends no failure analytics and shows a fixed message instead of the error text.
            Timber.e(e, "Out of memory transcribing ${audioFile.name}")
            val oomMessage = "This recording is too large for this phone's memory. " +
                "Try a shorter clip."
            _transcriptionProgress.value = "Transcription failed: $oomMessage"
            updateTranscriptionNotification("Failed: recording too large for memory")
            onShowTopNotification?.invoke(oomMessage, "⚠️", null)
            // The failure notification has its own ID, so the cancel in finally leaves it posted.
            postTranscriptionFailure(oomMessage)
            delay(2000)
        } catch (e: Exception) {
            // Example: the message "Transcription failed: no speech" reaches the user as "no
            // speech" through userFacingFailure.
            Timber.e(e, "Background transcription failed for ${audioFile.name}")
            PostHogAnalytics.transcriptionFailed(modelName, PostHogAnalytics.reasonOf(e), source)
            PostHogAnalytics.captureError(e, "background_transcription")
            _transcriptionProgress.value = "Transcription failed: ${e.message}"
            updateTranscriptionNotification("Failed: ${e.message}")

            // Show error Top Notification
            val userMessage = userFacingFailure(e)
            onShowTopNotification?.invoke(userMessage, "⚠️", null)
            postTranscriptionFailure(userMessage)

            // Keeps the failed progress text visible before finally cancels it, and delays the
            // next queued job by the same 2 s.
            delay(2000)
        } finally {
            // Clean up temporary file if needed (FileManager.createTempAudioFile names them audio_<ts>.wav)
            if (audioFile.exists() && audioFile.name.startsWith("audio_")) {
                // Only names starting with "audio_" are deleted, so any other input file stays on
                // disk whether the job succeeded or failed.
                audioFile.delete()
            }
            // The foreground itself is left to the queue processor's cleanup.
            getSystemService(NotificationManager::class.java)?.cancel(TRANSCRIPTION_NOTIFICATION_ID)
        }
    }

    /**
     * Serves both the foreground start and each status update, which replaces it under the same
     * ID; setProgress(0, 0, true) shows an indeterminate bar.
     */
    private fun createTranscriptionNotification(status: String): android.app.Notification {
        val title = "VoxaNotes Transcription"
        
        return NotificationCompat.Builder(this, TRANSCRIPTION_CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(status)
            .setStyle(NotificationCompat.BigTextStyle().bigText(status))
            .setSmallIcon(R.drawable.ic_notification_microphone)
            .setOngoing(true) // Keep it ongoing until transcription completes
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSound(null) // No sound
            .setProgress(0, 0, true) // Indeterminate progress
            .setAutoCancel(false)
            .setShowWhen(true)
            .setWhen(System.currentTimeMillis())
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC) // Show content on lock screen
            .build()
    }
    
    private fun updateTranscriptionNotification(status: String) {
        val notification = createTranscriptionNotification(status)
        val notificationManager = getSystemService(NotificationManager::class.java)
        // Reposting under the same ID replaces the content without changing the foreground state.
        notificationManager?.notify(TRANSCRIPTION_NOTIFICATION_ID, notification)
    }
    
    /**
     * Built once per successful start and removed when stopRecording leaves the foreground.
     */
    private fun createRecordingNotification(): android.app.Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Recording Audio")
            .setContentText("VoxaNotes is recording audio for transcription")
            .setSmallIcon(R.drawable.ic_notification_microphone)
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setSound(null)
            .build()
    }
    
    // Utility methods
    private fun generateNoteTitle(transcribedText: String): String {
        // Keeps at most the first five whitespace-separated words of the trimmed text.
        val words = transcribedText.trim().split("\\s+".toRegex()).take(5)
        return if (words.isNotEmpty()) {
            // Example: a 60-character text whose first five words join to 28 characters gives
            // those 28 plus "..."; the ellipsis follows the full text length, not whether anything
            // was cut.
            words.joinToString(" ").take(50) + if (transcribedText.length > 50) "..." else ""
        } else {
            "Untitled Note"
        }
    }

    /**
     * Polishes the provisional segments of a freshly saved streaming note in the background,
     * under a quiet foreground notification. Failures are logged and leave the saved text intact.
     */
    private fun polishNoteInBackground(noteId: String, provisionalSegments: Int) {
        // Set synchronously, before the launch, so the queue cleanup that follows already sees a
        // polish running.
        _isPolishing.value = true
        serviceScope.launch {
            // Mirrors polish progress into the notification while this polish run is alive.
            val cardProgressJob = launch { PolishProgressWatcher(this@AudioRecordingService).collect() }
            try {
                try {
                    // Links the engine to the saved note, either the new note's ID or the append
                    // target.
                    streamingEngine.attachNote(noteId)

                    // Shows 1 of N through the polishing_progress string, for example 1 and 3 for
                    // three provisional segments.
                    val notificationText = getString(
                        R.string.polishing_progress,
                        1,
                        provisionalSegments
                    )
                    enterForeground(
                        POLISH_NOTIFICATION_ID,
                        createPolishNotification(notificationText)
                    )

                    // Suspends until the engine finishes polishing; an exception from here or from
                    // attachNote is logged and the saved text stays as written.
                    streamingEngine.awaitPolish()

                    Timber.i("STREAMING: polishing finished for note $noteId")
                } catch (e: Exception) {
                    Timber.e(e, "STREAMING: polishing failed for note $noteId")
                }
            } finally {
                // Stop mirroring progress before the engine is released.
                cardProgressJob.cancel()
                // Polish is done or failed: free the streaming engine's model.
                streamingEngine.release()
                // Cleared after the release, so updatePolishNotification stops posting from here
                // on.
                _isPolishing.value = false
                getSystemService(NotificationManager::class.java)?.cancel(POLISH_NOTIFICATION_ID)
                // A recording started meanwhile still needs the foreground.
                if (!audioRecorder.isRecording.value) {
                    stopForeground(STOP_FOREGROUND_REMOVE)
                }
            }
        }
    }

    /**
     * Silent, low-priority and indeterminate; used both for the foreground start and for updates
     * under the same ID.
     */
    private fun createPolishNotification(text: String): android.app.Notification {
        return NotificationCompat.Builder(this, POLISH_CHANNEL_ID)
            .setContentTitle(getString(R.string.polishing_title))
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_notification_microphone)
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setSound(null)
            .setSilent(true)
            .setShowWhen(false)
            .setProgress(0, 0, true)
            .build()
    }

    /**
     * Enters the foreground with the given notification. If that is not allowed, posts the
     * notification and continues in the background; returns whether the service is in the foreground.
     */
    private fun enterForeground(id: Int, notification: android.app.Notification): Boolean {
        // startForeground can throw, for example when the platform refuses a foreground start from
        // the background; the notification is then posted normally and the caller carries on
        // either way.
        return try {
            startForeground(id, notification)
            true
        } catch (e: Exception) {
            Timber.w(e, "Cannot go to the foreground, continuing in the background")
            getSystemService(NotificationManager::class.java)?.notify(id, notification)
            false
        }
    }

    /** Posts a dismissible notification about a transcription failure. */
    private fun postTranscriptionFailure(content: String) {
        // Not ongoing and auto-cancelling, so the user can dismiss it; a later failure replaces it
        // under the same ID.
        val notification = NotificationCompat.Builder(this, TRANSCRIPTION_CHANNEL_ID)
            .setContentTitle("Transcription failed")
            .setContentText(content)
            .setStyle(NotificationCompat.BigTextStyle().bigText(content))
            .setSmallIcon(R.drawable.ic_notification_microphone)
            .setOngoing(false)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ERROR)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()

        getSystemService(NotificationManager::class.java)
            ?.notify(TRANSCRIPTION_FAILED_NOTIFICATION_ID, notification)
    }

    /** Applies an edit to a streamed segment; returns the size of the engine's result, or 0 on failure. */
    suspend fun editStreamingSegment(segmentId: String, text: String): Int =
        try {
            // A failed edit and an empty engine result both give 0.
            streamingEngine.editSegment(segmentId, text).size
        } catch (e: Exception) {
            Timber.e(e, "STREAMING: edit of segment $segmentId failed")
            0
        }

    /** Refreshes the polish notification; does nothing once polishing has finished. */
    internal fun updatePolishNotification(text: String) {
        // Keeps a late progress update from reposting the polish notification after polishing
        // ended and it was cancelled.
        if (_isPolishing.value) {
            getSystemService(NotificationManager::class.java)
                ?.notify(POLISH_NOTIFICATION_ID, createPolishNotification(text))
        }
    }

    /**
     * Message for the automatic "transcription failed" banner. Strips only the app's own
     * technical prefix, so the message keeps naming the real cause.
     */
    private fun userFacingFailure(e: Exception): String {
        // Removes every occurrence of that exact prefix: "Transcription failed: no speech" becomes
        // "no speech", while "Failed to initialize transcription: x" is kept whole; a null message
        // becomes empty.
        val detail = e.message.orEmpty().replace("Transcription failed: ", "").trim()
        // A blank detail, such as a message that is only the prefix, gives the generic text.
        return detail.ifBlank { "Transcription failed. Please try again." }
    }

    /**
     * Releases the recorder, the batch model and then the streaming engine, blocking until the
     * engine's release finishes, and only then cancels the scope.
     */
    override fun onDestroy() {
        super.onDestroy()
        audioRecorder.release()
        transcriptionService.release()
        // Release the streaming engine before cancelling the service scope.
        runBlocking { streamingEngine.release(keepSession = true) }
        // Cancels every job still running here, including a queue processor or a polish in
        // progress.
        serviceScope.cancel()
        // Cleared last, so getInstance returns this service until teardown ends.
        serviceInstance = null
        Timber.d("AudioRecordingService destroyed")
    }
}

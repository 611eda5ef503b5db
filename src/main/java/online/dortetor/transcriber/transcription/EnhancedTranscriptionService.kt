/*
 * Runs recorded audio through Whisper speech recognition, then ML Kit text enhancement, then
 * auto-tagging, and packs the text, timings and quality numbers into an EnhancedTranscriptionData
 * wrapped in a TranscriptionResult. initialize loads the model chosen in the repository into the
 * shared WhisperContext and starts ML Kit. It tracks isInitialized and currentModelFileName, so a
 * repeat call with the same model is skipped and a changed model forces a release and
 * reinitialize. Each public transcribe method initializes lazily, then either processes a whole
 * WAV file in memory or, in the streaming path, splits it into chunks, handles each chunk and
 * merges the texts. Failures come back as TranscriptionResult.Error rather than thrown exceptions,
 * while ML Kit and tagging failures fall back to raw text or to no tags.
 */
package online.dortetor.transcriber.transcription

import android.content.Context
import android.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import online.dortetor.transcriber.audio.AudioProcessor
import online.dortetor.transcriber.audio.StreamingAudioProcessor
import online.dortetor.transcriber.audio.StreamingChunkTranscriptionResult
import online.dortetor.transcriber.audio.WavFileReader
import online.dortetor.transcriber.data.entity.WhisperModel
import online.dortetor.transcriber.data.repository.WorkingModelRepository
import online.dortetor.transcriber.ml.AutoTaggingService
import online.dortetor.transcriber.mlkit.MLKitResult
import online.dortetor.transcriber.mlkit.MLKitTextEnhancementService
import online.dortetor.transcriber.ui.settings.SettingsPreferencesManager
import online.dortetor.transcriber.viewmodel.ProcessingStage
import online.dortetor.transcriber.whisper.WhisperContext
import timber.log.Timber

/**
 * Enhanced transcription service that combines Whisper voice recognition
 * with ML Kit text enhancement.
 *
 * Provides transcription with spell-checking, grammar correction,
 * and auto-tagging capabilities.
 */
class EnhancedTranscriptionService(private val context: Context) {

    /**
     * Set true only at the end of a fully successful initializeWithModel, and cleared by release
     * or by a detected model switch; every transcribe method checks it to decide whether to call
     * initialize first.
     */
    private var isInitialized = false
    /**
     * A getter, so each use calls WhisperContext.getInstance() again instead of caching one
     * object; the Whisper model lives in that shared instance, and release in this class does not
     * touch it.
     */
    private val whisperContext get() = WhisperContext.getInstance()
    private val mlkitService = MLKitTextEnhancementService(context)
    private val autoTaggingService = AutoTaggingService(context)
    private val streamingProcessor = StreamingAudioProcessor()
    private val settingsManager = SettingsPreferencesManager(context)
    private val modelRepository: WorkingModelRepository = WorkingModelRepository.getInstance(context, settingsManager)
    /**
     * File name of the model last loaded successfully, null until the first success. Comparing it
     * with the repository's selection tells a first load (null) from a switch (different name).
     * release does not clear it.
     */
    private var currentModelFileName: String? = null

    /**
     * Audio length in milliseconds for 16 kHz samples
     */
    private fun calculateAudioLength(audioData: FloatArray): Long {
        // Sample count over sample rate gives seconds, times 1000 gives milliseconds, truncated by
        // toLong; for example at a rate of 16000, 24000 samples give 1.5 s, so 1500 ms.
        return ((audioData.size.toFloat() / AudioProcessor.WHISPER_SAMPLE_RATE) * 1000).toLong()
    }

    /**
     * Returns a heuristic in 0..0.9: a factor taken from the text length times a factor taken from
     * the audio's RMS level.
     */
    private fun calculateConfidence(transcriptionText: String, audioData: FloatArray): Float {
        // Simple confidence heuristic based on text length and audio level
        val audioRMS = AudioProcessor.calculateRMS(audioData)
        val textLength = transcriptionText.length

        // Base confidence on text length and audio quality
        val lengthFactor = when {
            // Brackets by character count: under 10 gives 0.3, 10 to 49 gives 0.6, 50 to 99 gives
            // 0.8, and 100 or more gives 0.9.
            textLength < 10 -> 0.3f
            textLength < 50 -> 0.6f
            textLength < 100 -> 0.8f
            else -> 0.9f
        }

        // RMS is scaled by 10 and clamped into 0.5..1.0, so quiet audio can at most halve the
        // score; e.g. 42 characters (0.6) with RMS 0.08 gives 0.6 × 0.8 = 0.48, while RMS 0.02
        // clamps to 0.5 and gives 0.3.
        val qualityFactor = (audioRMS * 10).coerceIn(0.5f, 1.0f)
        // Both factors already lie in 0..1, so this clamp only guards the range.
        return (lengthFactor * qualityFactor).coerceIn(0.0f, 1.0f)
    }

    /**
     * Calculate confidence for streaming transcription across multiple chunks
     */
    private fun calculateStreamingConfidence(chunkResults: List<StreamingChunkTranscriptionResult>): Float {
        // An empty list, for example when every chunk was skipped as empty or silent, scores zero
        // instead of reaching the division below.
        if (chunkResults.isEmpty()) return 0.0f

        // Average character count of the raw chunk texts, later combined with the share of chunks
        // whose raw text is not blank.
        val avgTextLength = chunkResults.map { it.rawText.length }.average()
        val successfulChunks = chunkResults.count { it.rawText.isNotBlank() }
        val successRate = successfulChunks.toFloat() / chunkResults.size.toFloat()

        val lengthFactor = when {
            avgTextLength < 10 -> 0.4f
            avgTextLength < 50 -> 0.7f
            avgTextLength < 100 -> 0.85f
            else -> 0.95f
        }

        // Example: four chunks averaging 30 characters with three of them non-blank give 0.7 ×
        // 0.75 = 0.525; chunks averaging 120 characters with all of them non-blank give 0.95.
        return (lengthFactor * successRate).coerceIn(0.0f, 1.0f)
    }

    /**
     * Get current model name
     */
    private suspend fun getCurrentModelName(): String {
        // Reads the name from the settings, not from currentModelFileName, so modelUsed reflects
        // the setting at the moment the result is built.
        return settingsManager.getSelectedModelName()
    }

    /**
     * Initialize the service with the selected model
     */
    private suspend fun initializeWithModel(model: WhisperModel, modelFileName: String): TranscriptionResult<Unit> {
        // Loads the given model into WhisperContext, then starts ML Kit. State is committed only
        // after both succeed, so any Error return leaves isInitialized and currentModelFileName at
        // their old values. A retry will then again count as a switch if a different model was
        // loaded before.
        Timber.d("Initializing Enhanced TranscriptionService with model: ${model.name} ($modelFileName)")
        Log.d("MODEL_SELECTION", "EnhancedTranscriptionService: initializeWithModel called with model: ${model.name}, fileName: $modelFileName")

        Log.d("MULTIMODEL_PROOF", "🔄 MODEL SWITCH: Switching from ${currentModelFileName ?: "none"} to $modelFileName")

        // Force reinitialize if model changed
        val modelChanged = currentModelFileName != null && currentModelFileName != modelFileName

        // A switch counts only when an earlier model was loaded and its name differs; the very
        // first load (null) uses the plain init calls. Releasing first makes the shared context
        // drop the old model before the new one is copied or loaded.
        if (modelChanged) {
            Log.d("MODEL_SELECTION", "EnhancedTranscriptionService: Model change detected, forcing reinitialization")
            Log.d("MULTIMODEL_PROOF", "⚡ FORCED REINIT: Model changed from $currentModelFileName to $modelFileName - releasing and reinitializing")
            // Release the context to ensure clean reinitialize
            whisperContext.release()
            Log.d("MULTIMODEL_PROOF", "🧹 CLEANUP: Released existing WhisperContext for model switch")
        }

        // Copy the bundled model from assets for default models
        if (model.isDefault) {
            // Default models are bundled in assets and are copied out before init uses them; in
            // the switch case a failed copy returns after the old context has already been
            // released.
            if (!whisperContext.copyModelFromAssets(context, modelFileName)) {
                return TranscriptionResult.Error("Failed to copy default model from assets")
            }
        }

        // Initialize Whisper context with reinitialize logic for model switching
        val whisperInitialized = if (modelChanged) {
            Log.d("MULTIMODEL_PROOF", "🔄 REINITIALIZING: Using reinitialize methods for clean model switch")
            // Use reinitialize methods for model switching
            if (model.isDefault) {
                whisperContext.reinitialize(context, modelFileName)
            } else {
                // Non-default models are expected at filesDir/models/<fileName> and are loaded by
                // absolute path; the plain init branch below builds the same path.
                val modelFile = File(context.filesDir, "models/$modelFileName")
                whisperContext.reinitializeWithPath(context, modelFile.absolutePath)
            }
        } else {
            Log.d("MULTIMODEL_PROOF", "🆕 INITIALIZING: Using regular initialization methods")
            // Use regular initialization methods for new or same models
            if (model.isDefault) {
                whisperContext.initWhisper(context, modelFileName)
            } else {
                val modelFile = File(context.filesDir, "models/$modelFileName")
                whisperContext.initWhisperWithPath(context, modelFile.absolutePath)
            }
        }

        // Both init branches report success as a Boolean; false returns before ML Kit is touched.
        if (!whisperInitialized) {
            Log.e("MODEL_SELECTION", "EnhancedTranscriptionService: Failed to initialize Whisper context with model: ${model.name}")
            return TranscriptionResult.Error("Failed to initialize Whisper context with model: ${model.name}")
        }

        // ML Kit is initialized on every call that gets this far, including a reload of the same
        // model after release.
        val mlkitResult = mlkitService.initialize()
        if (mlkitResult is MLKitResult.Error) {
            return TranscriptionResult.Error("Failed to initialize ML Kit: ${mlkitResult.message}")
        }

        // Setting both fields together lets initialize recognize the same model next time and skip
        // all of this work.
        isInitialized = true
        currentModelFileName = modelFileName

        Log.d("MODEL_SELECTION", "EnhancedTranscriptionService: Successfully initialized with model: ${model.name}")
        Log.d("MULTIMODEL_PROOF", "✅ MODEL READY: Enhanced TranscriptionService ready with $modelFileName - transcription calls will use this model")
        Timber.d("Enhanced TranscriptionService initialized successfully with model: ${model.name}")
        return TranscriptionResult.Success(Unit)
    }

    /**
     * Read WAV samples, or an empty array if the file can't be read
     */
    private fun loadAudioData(audioFile: File): FloatArray {
        // A null from the reader becomes an empty array, which callers turn into a "Failed to load
        // audio data" error.
        return WavFileReader.readWavFile(audioFile) ?: FloatArray(0)
    }

    /**
     * Public entry point on the IO dispatcher: reads the selected model from the repository and
     * either returns at once or delegates to initializeWithModel. Any exception, such as one from
     * the repository, is caught and reported as an Error, leaving isInitialized unchanged.
     */
    suspend fun initialize(): TranscriptionResult<Unit> = withContext(Dispatchers.IO) {
        try {
            // Get selected model from repository
            val selectedModel = modelRepository.getSelectedModel()
            val modelFileName = selectedModel.fileName

            Log.d("MODEL_SELECTION", "EnhancedTranscriptionService: initialize() called, selected model: ${selectedModel.name}, fileName: $modelFileName")
            Log.d("MODEL_SELECTION", "EnhancedTranscriptionService: Current state - isInitialized: $isInitialized, currentModelFileName: $currentModelFileName")

            // Check if we need to reinitialize for different model
            val needsModelSwitch = currentModelFileName != null && currentModelFileName != modelFileName

            // Return success if already initialized with the same model
            if (isInitialized && currentModelFileName == modelFileName && !needsModelSwitch) {
                // Reached only when the last successful load used this same file name and release
                // has not been called since.
                Log.d("MODEL_SELECTION", "EnhancedTranscriptionService: Same model already initialized, skipping")
                return@withContext TranscriptionResult.Success(Unit)
            }

            // Force reinitialization during model switches
            if (needsModelSwitch) {
                // Clearing the flag means a failed switch leaves the service uninitialized, so the
                // next transcribe call tries initialize again.
                Log.d("MODEL_SELECTION", "EnhancedTranscriptionService: Model change detected in initialize() - forcing reinitialization")
                Log.d("MULTIMODEL_PROOF", "🚨 MODEL CHANGE: Detected model change in initialize() from $currentModelFileName to $modelFileName")
                // Reset state to force reinitialization
                isInitialized = false
            }

            // After release, currentModelFileName still holds the old name, so re-initializing
            // with the same model takes the plain init path without releasing the WhisperContext.
            return@withContext initializeWithModel(selectedModel, modelFileName)
        } catch (e: Exception) {
            Timber.e(e, "Error initializing Enhanced TranscriptionService")
            return@withContext TranscriptionResult.Error("Initialization failed: ${e.message}")
        }
    }

    /**
     * Release resources; the WhisperContext is kept
     */
    fun release() {
        // Stops ML Kit and tagging and clears the streaming buffers, but leaves
        // currentModelFileName set and the Whisper model loaded; the next initialize starts ML Kit
        // again and re-runs the Whisper init call for the same name.
        mlkitService.release()
        autoTaggingService.cleanup()
        streamingProcessor.clearReusableArrays()
        isInitialized = false
        Timber.d("Enhanced TranscriptionService released (WhisperContext preserved)")
    }

    /**
     * Transcribe and enhance audio file with full pipeline
     */
    suspend fun transcribeAndEnhanceAudio(
        audioFile: File,
        expectedLanguage: String = "en"
    ): TranscriptionResult<EnhancedTranscriptionData> = withContext(Dispatchers.IO) {
        // Lazy initialization: a first call, or one after release, loads the model, and any Error
        // is passed straight back. Exceptions cannot escape here, because initialize catches its
        // own.
        if (!isInitialized) {
            val initResult = initialize()
            if (initResult is TranscriptionResult.Error) {
                return@withContext initResult
            }
        }

        // Checked before reading, so a missing file gets its own message instead of the
        // empty-audio error.
        if (!audioFile.exists()) {
            return@withContext TranscriptionResult.Error("Audio file does not exist")
        }

        try {
            // Load and process audio
            val audioData = loadAudioData(audioFile)
            // The whole file is held in memory as one FloatArray; an empty array stands for both
            // an unreadable file and a zero-length one.
            if (audioData.isEmpty()) {
                return@withContext TranscriptionResult.Error("Failed to load audio data or audio is empty")
            }

            // Process audio for optimal Whisper performance
            val processedAudio = AudioProcessor.processForWhisper(audioData)
            
            // Check for silence
            if (AudioProcessor.detectSilence(processedAudio)) {
                // Silence is judged on the audio after processForWhisper, and Whisper is not run
                // on it.
                return@withContext TranscriptionResult.Error("Audio appears to be silent")
            }
            
            // Stage 1: Whisper voice-to-speech transcription
            // Get current transcription language from settings
            val settings = settingsManager.settingsFlow.first()
            // The Whisper language comes from the current settings, not from expectedLanguage,
            // which only goes to ML Kit and serves as the fallback detectedLanguage.
            val whisperLanguage = if (settings.transcriptionLanguageCode == "auto") "auto" else settings.transcriptionLanguageCode
            val whisperStartTime = System.currentTimeMillis()

            // Only this call is timed; loading, processing and the settings read are outside
            // whisperDuration.
            val whisperResult = whisperContext.transcribeAudio(processedAudio, whisperLanguage)
            val whisperDuration = System.currentTimeMillis() - whisperStartTime
            val whisperText = whisperResult?.text
            
            // A null result and blank text are both treated as failure; the trimmed text is what
            // feeds ML Kit and tagging.
            if (whisperText.isNullOrBlank()) {
                return@withContext TranscriptionResult.Error("Whisper transcription returned empty result. Close the app and reopen again")
            }
            
            Timber.d("Whisper transcription completed in ${whisperDuration}ms")
            val rawTranscription = whisperText.trim()
            
            // Stage 2: ML Kit text enhancement
            val mlkitResult = mlkitService.enhanceText(rawTranscription, expectedLanguage)
            
            // In this path the ML Kit time is the figure ML Kit reports itself, not a time
            // measured here; on Error it counts as 0 ms.
            val mlkitDuration = when (mlkitResult) {
                is MLKitResult.Success -> mlkitResult.data.processingTimeMs
                is MLKitResult.Error -> {
                    Timber.w("ML Kit enhancement failed: ${mlkitResult.message}, using raw transcription")
                    0L
                }
            }

            // Extract enhanced text from ML Kit result, or fall back to raw transcription
            val enhancedText = when (mlkitResult) {
                is MLKitResult.Success -> mlkitResult.data.enhancedText
                is MLKitResult.Error -> rawTranscription
            }

            // Auto-tagging from both raw and enhanced text
            val autoTags = try {
                // Tags are built from both the raw and the enhanced text; a tagging exception
                // yields no tags instead of failing the transcription.
                autoTaggingService.generateTagsFromDualTranscripts(rawTranscription, enhancedText)
            } catch (e: Exception) {
                Timber.w(e, "Failed to generate auto-tags, continuing without them")
                emptyList()
            }

            // Create enhanced transcription data with current model name
            val currentModelName = getCurrentModelName()
            // On Success the quality fields come from ML Kit. On Error the raw text doubles as
            // enhanced text and suggestion, expectedLanguage is reported as detected, and fixed
            // values fill the rest, such as zero corrections and 0.8 language confidence.
            val enhancedData = when (mlkitResult) {
                is MLKitResult.Success -> {
                    val data = mlkitResult.data
                    // Words are counted by splitting on runs of whitespace; e.g. "hello  big
                    // world" gives 3.
                    EnhancedTranscriptionData(
                        originalText = rawTranscription,
                        enhancedText = data.enhancedText,
                        confidence = calculateConfidence(whisperText, processedAudio),
                        whisperProcessingTimeMs = whisperDuration,
                        mlkitProcessingTimeMs = mlkitDuration,
                        totalProcessingTimeMs = whisperDuration + mlkitDuration,
                        audioLengthMs = calculateAudioLength(processedAudio),
                        detectedLanguage = data.detectedLanguage,
                        languageMatch = data.languageMatch,
                        languageConfidence = data.languageConfidence,
                        spellingCorrections = data.spellingCorrections,
                        grammarImprovements = data.grammarImprovements,
                        improvementScore = data.improvementScore,
                        wordCount = data.enhancedText.split("\\s+".toRegex()).size,
                        autoGeneratedTags = autoTags,
                        suggestions = data.suggestions,
                        modelUsed = currentModelName
                    )
                }
                is MLKitResult.Error -> {
                    // With ML Kit failed, the total time equals the Whisper time alone.
                    EnhancedTranscriptionData(
                        originalText = rawTranscription,
                        enhancedText = rawTranscription,
                        confidence = calculateConfidence(whisperText, processedAudio),
                        whisperProcessingTimeMs = whisperDuration,
                        mlkitProcessingTimeMs = 0L,
                        totalProcessingTimeMs = whisperDuration,
                        audioLengthMs = calculateAudioLength(processedAudio),
                        detectedLanguage = expectedLanguage,
                        languageMatch = true,
                        languageConfidence = 0.8f,
                        spellingCorrections = 0,
                        grammarImprovements = 0,
                        improvementScore = 0f,
                        wordCount = rawTranscription.split("\\s+".toRegex()).size,
                        autoGeneratedTags = autoTags,
                        suggestions = listOf(rawTranscription),
                        modelUsed = currentModelName
                    )
                }
            }

            Timber.d("Enhanced transcription completed: Whisper=${whisperDuration}ms, MLKit=${mlkitDuration}ms, Total=${enhancedData.totalProcessingTimeMs}ms")
            Timber.d("Quality metrics: ${enhancedData.spellingCorrections} spelling corrections, ${enhancedData.grammarImprovements} grammar improvements, score=${enhancedData.improvementScore}")
            
            // Performance target check
            if (!enhancedData.meetsPerformanceTarget) {
                // meetsPerformanceTarget is a property of EnhancedTranscriptionData; a miss only
                // logs a warning, and the result is still returned.
                Timber.w("Performance target missed: ${enhancedData.totalProcessingTimeMs}ms exceeds 2000ms target")
            }
            
            return@withContext TranscriptionResult.Success(enhancedData)

        } catch (e: Exception) {
            // Exceptions from loading, processing, Whisper or ML Kit become an Error carrying the
            // exception message.
            Timber.e(e, "Error during enhanced transcription")
            return@withContext TranscriptionResult.Error("Enhanced transcription failed: ${e.message}")
        }
    }

    /**
     * Transcribe long audio by processing the file in chunks
     */
    suspend fun transcribeAndEnhanceAudioStreaming(
        audioFile: File,
        expectedLanguage: String = "en",
        onProgress: (ProcessingStage, Int, String) -> Unit
    ): TranscriptionResult<EnhancedTranscriptionData> = withContext(Dispatchers.IO) {
        // Same lazy initialization as the in-memory method. The progress callbacks below run on
        // the IO dispatcher, so a caller that touches UI must switch threads itself.
        if (!isInitialized) {
            val initResult = initialize()
            if (initResult is TranscriptionResult.Error) {
                return@withContext initResult
            }
        }

        if (!audioFile.exists()) {
            return@withContext TranscriptionResult.Error("Audio file does not exist")
        }

        try {
            // Stage 1: Analyze audio file structure
            onProgress(ProcessingStage.LoadingAudio, 0, "Analyzing audio file structure...")

            // Wall-clock start for the whole run, covering splitting, reading, tagging and
            // merging; the two totals below add up only the timed Whisper and ML Kit calls.
            val startTime = System.currentTimeMillis()
            var totalWhisperTime = 0L
            var totalMLKitTime = 0L

            // Stage 2: Split into chunks for memory-efficient processing
            val chunks = streamingProcessor.splitWavFileIntoChunks(audioFile.absolutePath)
            // Chunk descriptions are produced up front, while the samples are read one chunk at a
            // time inside the loop.
            val totalChunks = chunks.size

            Timber.d("Streaming transcription: Processing $totalChunks chunks")

            // Stage 3: Process each chunk
            onProgress(ProcessingStage.WhisperTranscription, 0, "Processing $totalChunks audio chunks...")

            val chunkResults = mutableListOf<StreamingChunkTranscriptionResult>()

            chunks.forEachIndexed { index, chunkInfo ->
                // Progress update
                val progressPercent = ((index.toFloat() / totalChunks) * 100).toInt()
                // The percent is the share of chunks already started, from 0 up to below 100; e.g.
                // chunk index 2 of 4 reports 50. With zero chunks the loop never runs, so the
                // division is never reached.
                onProgress(
                    ProcessingStage.WhisperTranscription,
                    progressPercent,
                    "Processing chunk ${index + 1}/$totalChunks"
                )

                try {
                    // Read chunk data
                    val chunkAudioData = streamingProcessor.readChunkData(chunkInfo)
                    if (chunkAudioData.isEmpty()) {
                        Timber.w("Empty chunk data for chunk $index, skipping")
                        // return@forEachIndexed skips to the next chunk, like continue; a skipped
                        // chunk adds no result, but its duration still counts in totalAudioMs.
                        return@forEachIndexed
                    }

                    // Process for Whisper
                    val processedChunk = AudioProcessor.processForWhisper(chunkAudioData)

                    // Skip silent chunks
                    if (AudioProcessor.detectSilence(processedChunk)) {
                        Timber.d("Silent chunk detected for chunk $index, skipping")
                        return@forEachIndexed
                    }

                    // Whisper transcription
                    val whisperStart = System.currentTimeMillis()
                    // Settings are read again for every chunk, and because whisperStart is taken
                    // before this read, the read counts toward the chunk's Whisper time.
                    val settings = settingsManager.settingsFlow.first()
                    val whisperLanguage = if (settings.transcriptionLanguageCode == "auto") "auto" else settings.transcriptionLanguageCode

                    val whisperResult = whisperContext.transcribeAudio(processedChunk, whisperLanguage)
                    val whisperDuration = System.currentTimeMillis() - whisperStart
                    totalWhisperTime += whisperDuration

                    // A null result or null text becomes an empty string, so such a chunk is
                    // skipped below instead of failing the whole run.
                    val rawTranscription = whisperResult?.text?.trim() ?: ""

                    if (rawTranscription.isBlank()) {
                        Timber.d("Empty transcription for chunk $index, skipping")
                        return@forEachIndexed
                    }

                    // ML Kit enhancement
                    val mlkitStart = System.currentTimeMillis()
                    val mlkitResult = mlkitService.enhanceText(rawTranscription, expectedLanguage)
                    // Here the ML Kit time is measured around the call, unlike the in-memory path,
                    // which uses the time ML Kit reports.
                    val mlkitDuration = System.currentTimeMillis() - mlkitStart
                    totalMLKitTime += mlkitDuration

                    val enhancedText = when (mlkitResult) {
                        is MLKitResult.Success -> mlkitResult.data.enhancedText
                        is MLKitResult.Error -> {
                            Timber.w("ML Kit failed for chunk $index: ${mlkitResult.message}")
                            rawTranscription
                        }
                    }

                    // Generate tags for this chunk
                    val chunkTags = try {
                        // Per-chunk tags are kept by name only; the tags in the returned result
                        // come from a second tagging pass over the merged text.
                        autoTaggingService.generateTagsFromDualTranscripts(rawTranscription, enhancedText)
                            .map { it.name }
                    } catch (e: Exception) {
                        Timber.w(e, "Failed to generate tags for chunk $index")
                        emptyList()
                    }

                    // Store chunk result
                    val chunkResult = StreamingChunkTranscriptionResult(
                        chunkInfo,
                        rawTranscription,
                        enhancedText,
                        chunkTags,
                        whisperDuration + mlkitDuration
                    )
                    // Only chunks with non-blank raw text reach the list, in chunk order, so the
                    // merged text keeps the audio order.
                    chunkResults.add(chunkResult)

                    // Clear chunk data from memory
                    chunkAudioData.fill(0f)
                    processedChunk.fill(0f)

                } catch (e: Exception) {
                    // A failure in one chunk is logged and the chunk dropped, and the loop goes on
                    // with the next, so the result may cover only part of the audio.
                    Timber.e(e, "Error processing chunk $index")
                }
            }

            // Stage 4: Merge results
            onProgress(ProcessingStage.GeneratingTags, 90, "Merging results and generating tags...")

            // Texts are joined with a single space; with no stored chunks both merged texts are
            // empty strings.
            val mergedRawText = chunkResults.joinToString(" ") { it.rawText }
            val mergedEnhancedText = chunkResults.joinToString(" ") { it.enhancedText ?: it.rawText }

            // Generate final tags from merged text
            val finalTags = try {
                autoTaggingService.generateTagsFromDualTranscripts(mergedRawText, mergedEnhancedText)
            } catch (e: Exception) {
                Timber.w(e, "Failed to generate final auto-tags")
                emptyList()
            }

            // Calculate metrics
            val totalAudioMs = chunks.sumOf { it.durationSeconds.toDouble() * 1000.0 }.toLong()
            // totalAudioMs above sums every chunk's durationSeconds, skipped ones included; e.g.
            // chunks of 30, 30 and 12.5 s give 72500 ms.
            val totalProcessingTime = System.currentTimeMillis() - startTime

            // Language fields are fixed values here (expectedLanguage, match true, 0.85).
            // wordCount returns 0 for blank text, because splitting an empty string would yield
            // one element.
            val data = EnhancedTranscriptionData(
                originalText = mergedRawText,
                enhancedText = mergedEnhancedText,
                confidence = calculateStreamingConfidence(chunkResults),
                whisperProcessingTimeMs = totalWhisperTime,
                mlkitProcessingTimeMs = totalMLKitTime,
                totalProcessingTimeMs = totalProcessingTime,
                audioLengthMs = totalAudioMs,
                detectedLanguage = expectedLanguage,
                languageMatch = true,
                languageConfidence = 0.85f,
                spellingCorrections = chunkResults.sumOf { result ->
                    result.enhancedText?.let { it.length - result.rawText.length } ?: 0
                }.coerceAtLeast(0),
                grammarImprovements = chunkResults.size,
                improvementScore = if (mergedRawText != mergedEnhancedText) 0.7f else 0f,
                wordCount = if (mergedEnhancedText.isBlank()) 0 else mergedEnhancedText.split("\\s+".toRegex()).size,
                autoGeneratedTags = finalTags,
                suggestions = listOf(mergedEnhancedText),
                modelUsed = getCurrentModelName()
            )

            // Clear reusable arrays for next transcription
            streamingProcessor.clearReusableArrays()

            // Final progress (100%)
            onProgress(ProcessingStage.Finalizing, 100, "Transcription complete!")

            Timber.d("Streaming transcription completed: $totalChunks chunks, Whisper=${totalWhisperTime}ms, MLKit=${totalMLKitTime}ms, Total=${totalProcessingTime}ms")
            Timber.d("Performance: ${data.processingEfficiency}x realtime, Quality score: ${data.qualityScore}")

            return@withContext TranscriptionResult.Success(data)

        } catch (e: Exception) {
            Timber.e(e, "Error during streaming enhanced transcription")
            // The buffers are cleared on both the success and the failure path, so the next run
            // starts with empty arrays.
            streamingProcessor.clearReusableArrays()
            return@withContext TranscriptionResult.Error("Streaming enhanced transcription failed: ${e.message}")
        }
    }

    /**
     * Transcribe with progress updates
     */
    suspend fun transcribeAndEnhanceAudioWithProgress(
        audioFile: File,
        expectedLanguage: String = "en",
        onProgress: (ProcessingStage) -> Unit
    ): TranscriptionResult<EnhancedTranscriptionData> {
        // Delegates with forceStreaming false, so this always takes the in-memory path.
        return transcribeAndEnhanceAudioWithProgressAdvanced(
            audioFile = audioFile,
            expectedLanguage = expectedLanguage,
            onProgress = onProgress,
            forceStreaming = false
        )
    }

    /**
     * Advanced transcription with progress updates and force streaming option
     */
    suspend fun transcribeAndEnhanceAudioWithProgressAdvanced(
        audioFile: File,
        expectedLanguage: String = "en",
        onProgress: (ProcessingStage) -> Unit,
        forceStreaming: Boolean = false
    ): TranscriptionResult<EnhancedTranscriptionData> = withContext(Dispatchers.IO) {
        // Unlike the two methods above, initialization sits inside the try, so an exception raised
        // during it also becomes an Error. Progress is reported as a stage only, with no
        // percentages.
        try {
            if (!isInitialized) {
                onProgress(ProcessingStage.LoadingModel)
                val initResult = initialize()
                if (initResult is TranscriptionResult.Error) {
                    return@withContext initResult
                }
            }

            if (!audioFile.exists()) {
                return@withContext TranscriptionResult.Error("Audio file does not exist")
            }

            if (forceStreaming) {
                // Streaming progress is reduced to its stage, dropping the percent and message, so
                // the same stage may be reported many times, once per chunk.
                return@withContext transcribeAndEnhanceAudioStreaming(audioFile, expectedLanguage) { stage, _, _ ->
                    onProgress(stage)
                }
            }

            // From here the steps mirror transcribeAndEnhanceAudio, with a stage reported before
            // audio loading, Whisper, ML Kit and tagging; the performance-target warning is not
            // logged in this method.
            onProgress(ProcessingStage.LoadingAudio)
            val audioData = loadAudioData(audioFile)
            if (audioData.isEmpty()) {
                return@withContext TranscriptionResult.Error("Failed to load audio data or audio is empty")
            }

            val processedAudio = AudioProcessor.processForWhisper(audioData)
            
            if (AudioProcessor.detectSilence(processedAudio)) {
                return@withContext TranscriptionResult.Error("Audio appears to be silent")
            }
            
            onProgress(ProcessingStage.WhisperTranscription)
            val whisperStartTime = System.currentTimeMillis()
            val settings = settingsManager.settingsFlow.first()
            val whisperLanguage = if (settings.transcriptionLanguageCode == "auto") "auto" else settings.transcriptionLanguageCode

            val whisperResult = whisperContext.transcribeAudio(processedAudio, whisperLanguage)
            val whisperDuration = System.currentTimeMillis() - whisperStartTime
            val whisperText = whisperResult?.text

            if (whisperText.isNullOrBlank()) {
                return@withContext TranscriptionResult.Error("Whisper transcription returned empty result. Close the app and reopen again")
            }

            val rawTranscription = whisperText.trim()

            onProgress(ProcessingStage.TextEnhancement)
            val mlkitResult = mlkitService.enhanceText(rawTranscription, expectedLanguage)

            // ML Kit errors fall back to the raw text without the warning that the non-progress
            // method logs.
            val mlkitDuration = when (mlkitResult) {
                is MLKitResult.Success -> mlkitResult.data.processingTimeMs
                is MLKitResult.Error -> 0L
            }

            // Extract enhanced text from ML Kit result, or fall back to raw transcription
            val enhancedText = when (mlkitResult) {
                is MLKitResult.Success -> mlkitResult.data.enhancedText
                is MLKitResult.Error -> rawTranscription
            }

            onProgress(ProcessingStage.GeneratingTags)
            val autoTags = try {
                autoTaggingService.generateTagsFromDualTranscripts(rawTranscription, enhancedText)
            } catch (e: Exception) {
                Timber.w(e, "Failed to generate auto-tags, continuing without them")
                emptyList()
            }

            // Create enhanced transcription data with current model name
            val currentModelName = getCurrentModelName()
            val enhancedData = when (mlkitResult) {
                is MLKitResult.Success -> {
                    val data = mlkitResult.data
                    EnhancedTranscriptionData(
                        originalText = rawTranscription,
                        enhancedText = data.enhancedText,
                        confidence = calculateConfidence(whisperText, processedAudio),
                        whisperProcessingTimeMs = whisperDuration,
                        mlkitProcessingTimeMs = mlkitDuration,
                        totalProcessingTimeMs = whisperDuration + mlkitDuration,
                        audioLengthMs = calculateAudioLength(processedAudio),
                        detectedLanguage = data.detectedLanguage,
                        languageMatch = data.languageMatch,
                        languageConfidence = data.languageConfidence,
                        spellingCorrections = data.spellingCorrections,
                        grammarImprovements = data.grammarImprovements,
                        improvementScore = data.improvementScore,
                        wordCount = data.enhancedText.split("\\s+".toRegex()).size,
                        autoGeneratedTags = autoTags,
                        suggestions = data.suggestions,
                        modelUsed = currentModelName
                    )
                }
                is MLKitResult.Error -> {
                    EnhancedTranscriptionData(
                        originalText = rawTranscription,
                        enhancedText = rawTranscription,
                        confidence = calculateConfidence(whisperText, processedAudio),
                        whisperProcessingTimeMs = whisperDuration,
                        mlkitProcessingTimeMs = 0L,
                        totalProcessingTimeMs = whisperDuration,
                        audioLengthMs = calculateAudioLength(processedAudio),
                        detectedLanguage = expectedLanguage,
                        languageMatch = true,
                        languageConfidence = 0.8f,
                        spellingCorrections = 0,
                        grammarImprovements = 0,
                        improvementScore = 0f,
                        wordCount = rawTranscription.split("\\s+".toRegex()).size,
                        autoGeneratedTags = autoTags,
                        suggestions = listOf(rawTranscription),
                        modelUsed = currentModelName
                    )
                }
            }

            // The last expression of the try block becomes the withContext result.
            TranscriptionResult.Success(enhancedData)
        } catch (e: Exception) {
            Timber.e(e, "Error during enhanced transcription")
            TranscriptionResult.Error("Enhanced transcription failed: ${e.message}")
        }
    }

}

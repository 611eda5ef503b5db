/*
 * Turns a WAV file or a raw float sample array into a TranscriptionData by running Whisper
 * inference through WhisperContext. initialize() takes the selected model from the repository. If
 * that model is not downloaded, it falls back to the default model. It then records the loaded
 * model in isInitialized, currentModelFileName and currentModelName so later calls can skip
 * reloading. Both transcribe methods initialize lazily, then process the audio, reject silence,
 * run inference, score confidence and wrap the result. Only transcribeAudio reads the language
 * from settings and reports to analytics. release() and forceReinit() clear the flag so the next
 * transcription loads a model again, and caught exceptions come back as TranscriptionResult.Error.
 */
package online.dortetor.transcriber.transcription

import android.content.Context
import android.util.Log

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

import online.dortetor.transcriber.analytics.AnalyticsManager
import online.dortetor.transcriber.analytics.PerformanceAnalytics
import online.dortetor.transcriber.audio.AudioProcessor
import online.dortetor.transcriber.audio.WavFileReader
import online.dortetor.transcriber.data.entity.AvailableModels
import online.dortetor.transcriber.data.entity.WhisperModel
import online.dortetor.transcriber.data.repository.WorkingModelRepository
import online.dortetor.transcriber.ui.settings.SettingsPreferencesManager
import online.dortetor.transcriber.whisper.TranscriptionResult as WhisperTranscriptionResult
import online.dortetor.transcriber.whisper.WhisperContext

import timber.log.Timber

/**
 * High-level transcription service that coordinates audio processing and Whisper inference
 * Supports dynamic model switching based on user settings
 */
class TranscriptionService(private val context: Context) {

    /**
     * A getter, so each use calls WhisperContext.getInstance() instead of caching whatever
     * instance existed when this service was constructed.
     */
    private val whisperContext get() = WhisperContext.getInstance()
    private val settingsManager = SettingsPreferencesManager(context)
    /**
     * The repository gets the same SettingsPreferencesManager instance that this class reads
     * language settings from.
     */
    private val modelRepository = WorkingModelRepository.getInstance(context, settingsManager)
    private val analyticsManager = AnalyticsManager.getInstance(context)
    private val performanceAnalytics = PerformanceAnalytics.getInstance(context)

    /**
     * Together with currentModelFileName this decides whether initialize() can skip loading. Both
     * must match before a load is skipped, because release() clears this flag but leaves the file
     * name in place.
     */
    private var isInitialized = false
    /**
     * Holds the fileName of the last model loaded successfully. Model identity checks compare this
     * string, not the WhisperModel object.
     */
    private var currentModelFileName: String? = null
    /**
     * The name reported by getActiveModelName(). It is set only on a successful load and cleared
     * only by forceReinit().
     */
    private var currentModelName: String? = null

    /**
     * Calculate audio length in milliseconds based on sample count and a 16 kHz sample rate
     */
    private fun calculateAudioLength(audioData: FloatArray): Long {
        // Converts samples to milliseconds using floating-point division, then truncates. At a
        // 16000 Hz rate, 32000 samples give 2000 ms. Eight samples give 0.5 ms, which truncates to
        // 0. Zero length then disables the coverage and words-per-second terms in
        // calculateEnhancedConfidence.
        return (audioData.size.toFloat() / AudioProcessor.WHISPER_SAMPLE_RATE * 1000).toLong()
    }


    /**
     * Calculate a basic confidence score for transcription result
     */
    @Deprecated("Use calculateEnhancedConfidence instead")
    private fun calculateConfidence(transcriptionText: String, audioData: FloatArray): Float {
        // A legacy score built from text length plus an RMS-based multiplier. Nothing in this
        // class calls it; both transcribe paths use calculateEnhancedConfidence.
        val audioQuality = AudioProcessor.calculateRMS(audioData)
        // The first matching band wins, so a 9-character text gets 0.3 and a 60-character text
        // gets 0.8.
        val estimatedConfidence = when {
            transcriptionText.length < 10 -> 0.3f
            transcriptionText.length < 50 -> 0.6f
            transcriptionText.length < 100 -> 0.8f
            else -> 0.9f
        }

        // Scales RMS by 10 and clamps the multiplier to 0.5..1.0. An RMS of 0.03 gives 0.3, raised
        // to 0.5, so a 60-character text scores 0.8 × 0.5 = 0.4. Any RMS of 0.1 or more leaves the
        // length score unchanged.
        val audioAdjustment = (audioQuality * 10).coerceIn(0.5f, 1.0f)
        return (estimatedConfidence * audioAdjustment).coerceIn(0f, 1f)
    }

    /**
     * Calculate enhanced confidence score using actual Whisper segment data
     * Uses multiple factors including text quality, audio metrics, and segment analysis
     */
    private fun calculateEnhancedConfidence(
        whisperResult: WhisperTranscriptionResult,
        audioData: FloatArray
    ): Float {
        // Multiplies five independent factors: text length, RMS level, segment shape, speech
        // coverage and speech rate. Each factor is picked from fixed bands. The largest possible
        // product is 0.85 × 1.0 × 0.95 × 1.0 × 1.0 = 0.8075.
        val transcriptionText = whisperResult.text
        val segments = whisperResult.segments

        // Audio quality metrics
        val audioRMS = AudioProcessor.calculateRMS(audioData)
        val audioEnergy = AudioProcessor.calculateVolume(audioData)

        // Text-based confidence factors
        val textLength = transcriptionText.length
        // Splits the trimmed text on whitespace runs. An empty or all-whitespace text still yields
        // one element, so wordCount is never below 1.
        val wordCount = transcriptionText.trim().split("\\s+".toRegex()).size
        val segmentCount = segments.size
        // Averages the character lengths of the segment texts. With no segments it stays 0, and
        // the empty-segments branch below is checked before this value is used.
        val avgSegmentLength = if (segments.isNotEmpty()) {
            segments.map { it.text.length }.average().toFloat()
        } else 0f

        // Audio coverage - how much of the audio has detected speech
        val audioLengthMs = calculateAudioLength(audioData)
        // Sums the segments' durationMs and divides by the audio length, capping at 1.0 so segment
        // times that add up to more than the audio cannot push it higher. For example, 3000 ms of
        // segments over 5000 ms of audio gives 0.6.
        val speechCoverage = if (audioLengthMs > 0) {
            val speechDuration = segments.sumOf { it.durationMs }.toFloat()
            (speechDuration / audioLengthMs).coerceAtMost(1.0f)
        } else 0f

        // Base confidence from text characteristics
        val textQualityScore = when {
            // Thresholds use the untrimmed Whisper text. A 4-character result scores 0.2 and a
            // 150-character result scores 0.8.
            textLength < 5 -> 0.2f
            textLength < 20 -> 0.5f
            textLength < 100 -> 0.7f
            textLength < 300 -> 0.8f
            else -> 0.85f
        }

        // Audio quality factor
        val audioQualityFactor = when {
            // These bands are on RMS. An RMS of exactly 0.15 falls to the final 1.0 branch.
            audioRMS < 0.01f -> 0.5f  // Very quiet audio
            audioRMS < 0.05f -> 0.7f  // Quiet audio
            audioRMS < 0.15f -> 0.9f  // Good audio levels
            else -> 1.0f             // Excellent audio levels
        }

        // Segment consistency and quality
        val segmentQualityFactor = when {
            // Order matters because the first true branch wins. Empty segments return 0.6 before
            // avgSegmentLength, which would be 0, is tested. Twelve segments with 80 characters
            // give 0.7 even when the segments are long. One segment with 40 characters skips the
            // single-segment branch and falls through to the later checks.
            segments.isEmpty() -> 0.6f
            segmentCount == 1 && textLength > 50 -> 0.8f  // Single long segment is good
            segmentCount > 10 && textLength < 100 -> 0.7f  // Many short segments suggest fragmentation
            avgSegmentLength < 5 -> 0.7f  // Very short segments might indicate poor quality
            else -> 0.95f
        }

        // Speech coverage factor
        val coverageFactor = when {
            // The 3000/5000 example (coverage 0.6) misses the 0.6 band because the test is strict,
            // so it lands on 0.95.
            speechCoverage < 0.3f -> 0.6f   // Mostly silence
            speechCoverage < 0.6f -> 0.8f   // Mixed speech and silence
            speechCoverage < 0.9f -> 0.95f  // Good speech coverage
            else -> 1.0f                    // Excellent speech coverage
        }

        // Word density factor - reasonable speech rate
        val wordsPerSecond = if (audioLengthMs > 0) {
            // Divides words by seconds of audio. Ten words over 4000 ms give 2.5 words per second,
            // which maps to 1.0 below.
            wordCount / (audioLengthMs / 1000f)
        } else 0f

        val speechRateFactor = when {
            // With zero audio length the rate is 0 and takes this 0.7 band.
            wordsPerSecond < 0.5f -> 0.7f   // Very slow speech or lots of pauses
            wordsPerSecond < 1.0f -> 0.85f  // Slow speech
            wordsPerSecond < 3.0f -> 1.0f   // Normal speech rate
            wordsPerSecond < 5.0f -> 0.9f   // Fast speech
            else -> 0.8f                    // Very fast speech - might be inaccurate
        }

        // Combine all factors
        val finalConfidence = textQualityScore *
                audioQualityFactor *
                segmentQualityFactor *
                coverageFactor *
                speechRateFactor

        // A worked case: a 60-character text (0.7), RMS 0.1 (0.9), several ordinary segments
        // (0.95), coverage 0.6 (0.95) and 2.5 words per second (1.0). This gives 0.7 × 0.9 × 0.95
        // × 0.95 × 1.0 ≈ 0.569. The clamp only guards the bounds, since the product of these bands
        // already stays within 0..1.
        return finalConfidence.coerceIn(0f, 1f)
    }


    /**
     * Initialize Whisper context with the given model
     */
    private suspend fun initializeWithModel(model: WhisperModel, modelFileName: String): TranscriptionResult<Unit> {
        // A default model is first copied out of the app assets and then loaded by file name. A
        // downloaded model is loaded from filesDir/models/<fileName> by absolute path. The three
        // state fields are written only after the Whisper init call returns true.
        Log.d("MODEL_SELECTION", "TranscriptionService: Initializing with model: ${model.name} (${modelFileName})")
        Log.d("TRANSCRIPTION_DEBUG", "TranscriptionService.initializeWithModel() - Current state: isInitialized=$isInitialized, currentModelFileName=$currentModelFileName")
        Timber.d("Initializing TranscriptionService with model: ${model.name} (${modelFileName})")

        // For default model, copy from assets
        if (model.isDefault) {
            Log.d("MODEL_SELECTION", "TranscriptionService: Copying default model from assets: $modelFileName")
            Log.d("TRANSCRIPTION_DEBUG", "TranscriptionService.initializeWithModel() - Copying default model from assets...")
            // This must succeed before initWhisper runs for a default model. A false result stops
            // the load with an Error and leaves the state fields untouched.
            val copySuccess = whisperContext.copyModelFromAssets(context, modelFileName)
            Log.d("TRANSCRIPTION_DEBUG", "TranscriptionService.initializeWithModel() - Copy model result: $copySuccess")
            if (!copySuccess) {
                Log.e("TRANSCRIPTION_DEBUG", "TranscriptionService.initializeWithModel() - FAILED to copy default model from assets")
                return TranscriptionResult.Error("Failed to copy default model from assets")
            }
        }

        // Initialize Whisper context with the model
        Log.d("MODEL_SELECTION", "TranscriptionService: Initializing Whisper context with model: $modelFileName")
        Log.d("TRANSCRIPTION_DEBUG", "TranscriptionService.initializeWithModel() - Initializing Whisper context...")

        // The default flag chooses the loading route, so a model's isDefault and fileName must
        // agree with where the file actually lives.
        val initSuccess = if (model.isDefault) {
            // For default model, use regular initialization
            whisperContext.initWhisper(context, modelFileName)
        } else {
            // For downloaded models, use path-based initialization
            // Model path needs to point to downloaded model file
            val modelsDir = File(context.filesDir, "models")
            // Downloaded models are expected directly under filesDir/models with exactly the
            // repository's fileName. The existence of this file is not checked here; the init
            // call's result decides.
            val modelFile = File(modelsDir, modelFileName)
            Log.d("TRANSCRIPTION_DEBUG", "TranscriptionService.initializeWithModel() - Using model file path: ${modelFile.absolutePath}")

            whisperContext.initWhisperWithPath(context, modelFile.absolutePath)
        }

        Log.d("TRANSCRIPTION_DEBUG", "TranscriptionService.initializeWithModel() - Whisper init result: $initSuccess")
        if (!initSuccess) {
            Log.e("TRANSCRIPTION_DEBUG", "TranscriptionService.initializeWithModel() - FAILED to initialize Whisper context with model: ${model.name}")
            return TranscriptionResult.Error("Failed to initialize Whisper context with model: ${model.name}")
        }

        // These fields are the record that initialize() compares against on later calls to skip a
        // reload.
        isInitialized = true
        currentModelFileName = modelFileName
        currentModelName = model.name

        Log.d("MODEL_SELECTION", "TranscriptionService: Successfully initialized with model: ${model.name}")
        Log.d("TRANSCRIPTION_DEBUG", "TranscriptionService.initializeWithModel() - SUCCESS! Model initialized: ${model.name}")
        Timber.d("TranscriptionService initialized successfully with model: ${model.name}")
        return TranscriptionResult.Success(Unit)
    }

    /**
     * Load audio data from WAV file
     */
    private fun loadAudioData(audioFile: File): FloatArray {
        // Always returns an array, never null, so callers test isEmpty() alone.
        Log.d("STORY-1.3-UI-TRACK", "TranscriptionService: Loading audio data from file - ${audioFile.absolutePath}, size: ${audioFile.length()} bytes")
        Log.d("TRANSCRIPTION_DEBUG", "TranscriptionService.loadAudioData() - ENTRY: file=${audioFile.absolutePath}, exists=${audioFile.exists()}, size=${audioFile.length()}")

        // Use WavFileReader to properly read WAV format
        val data = WavFileReader.readWavFile(audioFile) ?: FloatArray(0)

        // A null from WavFileReader has already become an empty array here, so one emptiness check
        // covers both a null result and a file with no samples.
        Log.d("TRANSCRIPTION_DEBUG", "TranscriptionService.loadAudioData() - WavFileReader result: ${if (data.isEmpty()) "EMPTY" else "${data.size} samples"}")
        if (data.isEmpty()) {
            Log.e("TRANSCRIPTION_DEBUG", "TranscriptionService.loadAudioData() - FAILED: WavFileReader returned empty array")
        }

        return data
    }

    /**
     * Initialize Whisper context with preflight checks and dynamic model selection
     * Validates model availability and fallback behavior
     */
    suspend fun initialize(): TranscriptionResult<Unit> = withContext(Dispatchers.IO) {
        // Runs on Dispatchers.IO. It takes the selected model, checks it is downloaded, and
        // otherwise switches the selection to the default model. It then loads unless the wanted
        // file is already loaded. Any exception is logged, tracked as an initialization error and
        // returned as Error.
        try {
            Log.d("TRANSCRIPTION_DEBUG", "TranscriptionService.initialize() - Starting initialization...")

            // Step 1: Get active model from settings
            val selectedModel = modelRepository.getSelectedModel()
            val selectedModelFileName = selectedModel.fileName
            Log.d("TRANSCRIPTION_DEBUG", "TranscriptionService.initialize() - Selected model: ${selectedModel.name}, fileName: $selectedModelFileName, isDefault: ${selectedModel.isDefault}")

            // Step 2: Pre-switch check - verify model availability
            val isSelectedModelAvailable = modelRepository.isModelDownloaded(selectedModel)
            Log.d("TRANSCRIPTION_DEBUG", "TranscriptionService.initialize() - Model available check: ${selectedModel.name} -> $isSelectedModelAvailable")

            // On fallback, the default model is written back as the selected model, so the choice
            // reported by the repository matches what is actually loaded.
            if (!isSelectedModelAvailable) {
                Log.w("TRANSCRIPTION_DEBUG", "TranscriptionService.initialize() - Selected model ${selectedModel.name} is not downloaded, falling back to default")

                // Fallback to default model
                val defaultModel = AvailableModels.getDefaultModel()
                modelRepository.setSelectedModel(defaultModel)
                Log.d("TRANSCRIPTION_DEBUG", "TranscriptionService.initialize() - Switched to default model: ${defaultModel.name}")

                // The skip test compares file names and also requires isInitialized. After
                // release() the old name remains but the flag is false, so the model is loaded
                // again.
                val defaultModelFileName = defaultModel.fileName

                // Check if already initialized with fallback model
                if (isInitialized && currentModelFileName == defaultModelFileName) {
                    Log.d("TRANSCRIPTION_DEBUG", "TranscriptionService.initialize() - Already initialized with fallback model, skipping")
                    return@withContext TranscriptionResult.Success(Unit)
                }

                // Initialize with default model
                return@withContext initializeWithModel(defaultModel, defaultModelFileName)
            }

            // Step 3: Check if already initialized with same model
            if (isInitialized && currentModelFileName == selectedModelFileName) {
                Log.d("TRANSCRIPTION_DEBUG", "TranscriptionService.initialize() - Already initialized with same model, skipping")
                return@withContext TranscriptionResult.Success(Unit)
            }

            // Step 4: Initialize with selected model
            return@withContext initializeWithModel(selectedModel, selectedModelFileName)

        } catch (e: Exception) {
            // The exception is caught here, so callers such as transcribeAudio receive an Error
            // value rather than a throw from this method.
            Log.e("TRANSCRIPTION_DEBUG", "TranscriptionService.initialize() - EXCEPTION during initialization", e)
            Timber.e(e, "Error initializing TranscriptionService")
            performanceAnalytics.trackError("transcription", "initialization_error", true)
            TranscriptionResult.Error("Initialization failed: ${e.message}")
        }
    }

    /**
     * Perform complete transcription pipeline: Audio processing + Whisper inference
     */
    suspend fun transcribeAudio(audioFile: File): TranscriptionResult<TranscriptionData> = withContext(Dispatchers.IO) {
        // The pipeline order is: lazy initialize, file existence check, WAV load, processing,
        // silence check, inference, confidence scoring, analytics, then a latency warning. Each
        // failure before inference returns an Error without calling Whisper.
        Log.d("MODEL_SELECTION", "TranscriptionService: Starting transcription with current model: ${currentModelFileName}")
        Log.d("STORY-1.3-UI-TRACK", "TranscriptionService: Starting audio transcription - file: ${audioFile.name}, size: ${audioFile.length()} bytes")
        Log.d("TRANSCRIPTION_DEBUG", "TranscriptionService.transcribeAudio() - ENTRY: file=${audioFile.absolutePath}, exists=${audioFile.exists()}, length=${audioFile.length()}")

        // Initialize if needed
        if (!isInitialized) {
            Log.d("TRANSCRIPTION_DEBUG", "TranscriptionService.transcribeAudio() - Not initialized, calling initialize()...")
            // initialize() is called only while the flag is false. Once a model is loaded, a model
            // changed in settings is not picked up until release() or forceReinit() clears the
            // flag.
            val initResult = initialize()
            if (initResult is TranscriptionResult.Error) {
                Log.e("TRANSCRIPTION_DEBUG", "TranscriptionService.transcribeAudio() - Initialize FAILED: ${initResult.message}")
                return@withContext initResult
            }
            Log.d("TRANSCRIPTION_DEBUG", "TranscriptionService.transcribeAudio() - Initialize SUCCESS")
        } else {
            Log.d("TRANSCRIPTION_DEBUG", "TranscriptionService.transcribeAudio() - Already initialized with model: $currentModelFileName")
        }

        // Check if audio file exists
        if (!audioFile.exists()) {
            Log.e("STORY-1.3-UI-TRACK", "TranscriptionService: Audio file does not exist: ${audioFile.absolutePath}")
            Log.e("TRANSCRIPTION_DEBUG", "TranscriptionService.transcribeAudio() - FAILED: Audio file does not exist")
            // This check sits outside the try, so a missing file returns its Error without an
            // analytics error event.
            return@withContext TranscriptionResult.Error("Audio file does not exist")
        }

        // From here on, any exception is reported with context "whisper_exception" to
        // AnalyticsManager and as "transcription_failed" to PerformanceAnalytics, then turned into
        // an Error.
        try {
            // Load and process audio data
            Log.d("TRANSCRIPTION_DEBUG", "TranscriptionService.transcribeAudio() - Loading audio data...")
            val rawAudioData = loadAudioData(audioFile)
            Log.d("TRANSCRIPTION_DEBUG", "TranscriptionService.transcribeAudio() - Raw audio data loaded: ${rawAudioData.size} samples")

            // This also catches files that WavFileReader could not read, because those arrive as
            // an empty array.
            if (rawAudioData.isEmpty()) {
                Log.e("STORY-1.3-UI-TRACK", "TranscriptionService: Failed to load audio data or audio is empty 1")
                Log.e("TRANSCRIPTION_DEBUG", "TranscriptionService.transcribeAudio() - FAILED: Audio data is empty")
                return@withContext TranscriptionResult.Error("Failed to load audio data or audio is empty")
            }

            Log.d("STORY-1.3-UI-TRACK", "TranscriptionService: Loaded audio data - ${rawAudioData.size} samples")
            Log.d("TRANSCRIPTION_DEBUG", "TranscriptionService.transcribeAudio() - Processing audio for Whisper...")

            // Silence detection, inference, confidence and the audio length all use the processed
            // samples, not the raw ones.
            val processedAudioData = AudioProcessor.processForWhisper(rawAudioData)
            Log.d("TRANSCRIPTION_DEBUG", "TranscriptionService.transcribeAudio() - Processed audio: ${processedAudioData.size} samples")

            // Check for silence
            Log.d("TRANSCRIPTION_DEBUG", "TranscriptionService.transcribeAudio() - Checking for silence...")
            if (AudioProcessor.detectSilence(processedAudioData)) {
                Log.w("STORY-1.3-UI-TRACK", "TranscriptionService: Audio appears to be silent")
                Log.w("TRANSCRIPTION_DEBUG", "TranscriptionService.transcribeAudio() - FAILED: Audio appears to be silent")
                return@withContext TranscriptionResult.Error("Audio appears to be silent")
            }
            Log.d("TRANSCRIPTION_DEBUG", "TranscriptionService.transcribeAudio() - Audio is not silent, proceeding...")

            // Perform transcription
            Log.d("STORY-1.3-UI-TRACK", "TranscriptionService: Starting Whisper transcription")
            Log.d("TRANSCRIPTION_DEBUG", "TranscriptionService.transcribeAudio() - Calling WhisperContext.transcribeAudio()...")

            // Get speech language setting from user preferences
            val settings = settingsManager.settingsFlow.first()
            // The stored language code is passed to Whisper unchanged, including "auto".
            // settingsFlow.first() suspends until the flow emits and then uses that one snapshot.
            val speechLanguage = if (settings.transcriptionLanguageCode == "auto") {
                "auto"
            } else {
                settings.transcriptionLanguageCode
            }

            // Timing uses wall-clock milliseconds around the inference call only; loading and
            // preprocessing are not counted in processingTimeMs.
            val transcriptionStartTime = System.currentTimeMillis()
            val whisperResult = whisperContext.transcribeAudio(processedAudioData, speechLanguage)
            val transcriptionDuration = System.currentTimeMillis() - transcriptionStartTime

            Log.d("STORY-1.3-UI-TRACK", "TranscriptionService: Whisper transcription completed in ${transcriptionDuration}ms")
            Log.d("TRANSCRIPTION_DEBUG", "TranscriptionService.transcribeAudio() - Whisper transcription completed in ${transcriptionDuration}ms")
            Log.d("TRANSCRIPTION_DEBUG", "TranscriptionService.transcribeAudio() - Whisper result: ${if (whisperResult != null) "NOT NULL" else "NULL"}")

            if (whisperResult != null) {
                Log.d("TRANSCRIPTION_DEBUG", "TranscriptionService.transcribeAudio() - Whisper text: '${whisperResult.text}' (length: ${whisperResult.text.length})")
                Log.d("TRANSCRIPTION_DEBUG", "TranscriptionService.transcribeAudio() - Whisper segments: ${whisperResult.segments.size}")
            }

            // A null result and an all-whitespace text are treated alike. Both are reported with
            // context "whisper_empty_result" and the length of the processed audio.
            if (whisperResult == null || whisperResult.text.isBlank()) {
                Log.e("STORY-1.3-UI-TRACK", "TranscriptionService: Transcription returned empty result")
                Log.e("TRANSCRIPTION_DEBUG", "TranscriptionService.transcribeAudio() - FAILED: Transcription returned empty/null result")

                // Track failed transcription
                analyticsManager.logWhisperTranscriptionError(
                    modelUsed = currentModelFileName,
                    errorMessage = "Transcription returned empty result",
                    audioLengthMs = calculateAudioLength(processedAudioData),
                    errorContext = "whisper_empty_result"
                )

                return@withContext TranscriptionResult.Error("Transcription returned empty result")
            }

            // The returned text and word count use the trimmed text, while confidence uses the
            // untrimmed length. For "  hello world ", that gives the text "hello world", 2 words
            // and a textLength of 14.
            val transcribedText = whisperResult.text
            Log.d("TRANSCRIPTION_DEBUG", "TranscriptionService.transcribeAudio() - Creating TranscriptionData object...")

            // Create transcription data with enhanced actual confidence scores
            val transcriptionData = TranscriptionData(
                text = transcribedText.trim(),
                confidence = calculateEnhancedConfidence(whisperResult, processedAudioData),
                processingTimeMs = transcriptionDuration,
                audioLengthMs = calculateAudioLength(processedAudioData),
                language = speechLanguage, // Language requested from settings
                wordCount = transcribedText.trim().split("\\s+".toRegex()).size
            )

            // Track successful transcription
            analyticsManager.logWhisperTranscription(
                modelUsed = currentModelFileName ?: "unknown",
                processingTimeMs = transcriptionData.processingTimeMs,
                audioLengthMs = transcriptionData.audioLengthMs,
                wordCount = transcriptionData.wordCount,
                confidence = transcriptionData.confidence,
                language = speechLanguage,
                segmentCount = whisperResult.segments.size,
                meetsLatencyTarget = transcriptionData.meetsLatencyTarget
            )

            Log.d("STORY-1.3-UI-TRACK", "TranscriptionService: Success - text: '${transcriptionData.text}' (${transcriptionData.text.length} chars, ${transcriptionData.wordCount} words)")
            Log.d("STORY-1.3-UI-TRACK", "TranscriptionService: Performance - ${transcriptionData.processingTimeMs}ms processing, ${transcriptionData.audioLengthMs}ms audio, confidence: ${(transcriptionData.confidence * 100).toInt()}%, latency target met: ${transcriptionData.meetsLatencyTarget}")
            Log.d("TRANSCRIPTION_DEBUG", "TranscriptionService.transcribeAudio() - SUCCESS! Transcribed: '${transcriptionData.text}'")
            Timber.d("Transcription completed: ${transcriptionData.processingTimeMs}ms for ${transcriptionData.audioLengthMs}ms audio")

            // Log performance warning if exceeding targets
            val expectedLatencyForAudio = (transcriptionData.audioLengthMs / 1000) * 100 // 100ms per second of audio
            // Integer division sets a budget of 100 ms per whole second of audio. For 2500 ms of
            // audio the budget is 2 × 100 = 200 ms. Audio under 1000 ms gets a budget of 0, so any
            // nonzero time warns. Audio over 30000 ms never warns. The warning is only logged and
            // does not change the result.
            if (transcriptionData.processingTimeMs > expectedLatencyForAudio && transcriptionData.audioLengthMs <= 30000) {
                Log.w("STORY-1.3-UI-TRACK", "TranscriptionService: Performance warning - took longer than expected: ${transcriptionData.processingTimeMs}ms")
                Timber.w("Transcription took longer than expected: ${transcriptionData.processingTimeMs}ms")
            }

            // The Success value becomes the result of withContext and so the method's return
            // value.
            TranscriptionResult.Success(transcriptionData)

        } catch (e: Exception) {
            Log.e("TRANSCRIPTION_DEBUG", "TranscriptionService.transcribeAudio() - EXCEPTION during transcription", e)
            Timber.e(e, "Error during transcription")

            // Track transcription error
            analyticsManager.logWhisperTranscriptionError(
                modelUsed = currentModelFileName,
                errorMessage = e.message ?: "Unknown error",
                errorContext = "whisper_exception"
            )
            // Exceptions are reported to both analytics managers, unlike the empty-result case,
            // which reaches only AnalyticsManager.
            performanceAnalytics.trackError("transcription", "transcription_failed", true)

            TranscriptionResult.Error("Transcription failed: ${e.message}")
        }
    }

    /**
     * Transcribe raw audio data directly
     */
    suspend fun transcribeAudioData(audioData: FloatArray): TranscriptionResult<TranscriptionData> =
        withContext(Dispatchers.IO) {
            // Initialize if needed
            if (!isInitialized) {
                // Same lazy initialization as transcribeAudio, but this path sends no analytics
                // and does not read the language setting.
                val initResult = initialize()
                if (initResult is TranscriptionResult.Error) {
                    return@withContext initResult
                }
            }

            // The emptiness check runs after initialization, so empty input can still trigger a
            // model load.
            if (audioData.isEmpty()) {
                return@withContext TranscriptionResult.Error("Audio data is empty")
            }

            try {
                val processedAudioData = AudioProcessor.processForWhisper(audioData)

                if (AudioProcessor.detectSilence(processedAudioData)) {
                    return@withContext TranscriptionResult.Error("Audio appears to be silent")
                }

                val startTime = System.currentTimeMillis()
                // Called without a language argument, so WhisperContext applies its own default.
                // The result is labeled "en" below whatever the spoken language was.
                val whisperResult = whisperContext.transcribeAudio(processedAudioData)
                val processingTime = System.currentTimeMillis() - startTime

                if (whisperResult == null || whisperResult.text.isBlank()) {
                    return@withContext TranscriptionResult.Error("Transcription returned empty result")
                }

                val transcribedText = whisperResult.text
                val transcriptionData = TranscriptionData(
                    text = transcribedText.trim(),
                    confidence = calculateEnhancedConfidence(whisperResult, processedAudioData),
                    processingTimeMs = processingTime,
                    audioLengthMs = calculateAudioLength(processedAudioData),
                    language = "en",
                    wordCount = transcribedText.trim().split("\\s+".toRegex()).size
                )

                TranscriptionResult.Success(transcriptionData)

            } catch (e: Exception) {
                Timber.e(e, "Error during audio data transcription")
                TranscriptionResult.Error("Transcription failed: ${e.message}")
            }
        }

    /**
     * Release resources
     * Should be called when the service is no longer needed
     */
    fun release() {
        // Clears only the flag. currentModelFileName and currentModelName keep their values, so
        // getActiveModelName() still returns the old name after release.
        whisperContext.release()
        isInitialized = false
        Timber.d("TranscriptionService released")
    }

    /**
     * Force reinitialization
     */
    fun forceReinit() {
        // Does not call whisperContext.release(). It only forgets the loaded model, so the next
        // transcription runs initialize() and loads the selected model again.
        isInitialized = false
        currentModelFileName = null
        currentModelName = null
        Log.d("MODEL_SELECTION", "TranscriptionService: Force reinitialization requested")
        Timber.d("TranscriptionService: Force reinitialization requested")
    }

    /**
     * Get current active model name
     */
    fun getActiveModelName(): String? {
        // Null until the first successful load and again after forceReinit().
        return currentModelName
    }
}

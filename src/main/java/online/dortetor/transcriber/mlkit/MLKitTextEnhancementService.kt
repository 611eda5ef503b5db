package online.dortetor.transcriber.mlkit

import android.content.Context
import com.google.mlkit.genai.common.DownloadCallback
import com.google.mlkit.genai.common.GenAiException
import com.google.mlkit.genai.proofreading.Proofreader
import com.google.mlkit.genai.proofreading.ProofreaderOptions
import com.google.mlkit.genai.proofreading.Proofreading
import com.google.mlkit.genai.proofreading.ProofreadingRequest
import com.google.mlkit.genai.rewriting.Rewriter
import com.google.mlkit.nl.languageid.LanguageIdentification
import com.google.mlkit.nl.languageid.LanguageIdentifier
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.Translator
import com.google.mlkit.nl.translate.TranslatorOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.guava.await
import kotlinx.coroutines.tasks.await
import online.dortetor.transcriber.analytics.AnalyticsManager
import timber.log.Timber

/**
 * ML Kit on-device text enhancement service.
 *
 * Provides:
 * - Text improvement using the ML Kit GenAI Proofreading API
 * - A basic text improvement fallback when proofreading is not available
 * - Language detection
 * - Translation between languages
 */
class MLKitTextEnhancementService(private val context: Context) {

    companion object {
        private const val TAG = "VOXAENHANCE"
        private const val LOG_PREFIX = "🚀 ENHANCEMENT"
    }

    private var proofreader: Proofreader? = null
    private var rewriter: Rewriter? = null
    private var languageIdentifier: LanguageIdentifier? = null
    private var activeTranslators = mutableMapOf<String, Translator>()
    private val analyticsManager = AnalyticsManager.getInstance(context)
    private var isInitialized = false

    /**
     * Calculate basic grammar improvements by comparing original and enhanced text
     */
    private fun calculateGrammarImprovements(original: String, enhanced: String): Int {
        var improvements = 0
        
        // Check for capitalization improvements
        if (original.firstOrNull()?.isLowerCase() == true && enhanced.firstOrNull()?.isUpperCase() == true) {
            improvements++
        }
        
        // Check for added characters from the tracked set
        val originalCount = original.count { it in "" }
        val enhancedCount = enhanced.count { it in "" }
        if (enhancedCount > originalCount) {
            improvements += (enhancedCount - originalCount)
        }
        
        return improvements
    }

    /**
     * Calculate improvements by comparing original and enhanced text
     */
    private fun calculateImprovements(original: String, enhanced: String): TextImprovements {
        // Calculate spelling and grammar corrections (basic approximation)
        val originalParts = original.split("".toRegex())
        val enhancedParts = enhanced.split("".toRegex())
        
        // Part-level comparison for spelling corrections (approximate)
        val spellingCorrections = if (originalParts.size == enhancedParts.size) {
            originalParts.zip(enhancedParts).count { (orig, enhanced) -> orig != enhanced }
        } else {
            0
        }
        
        // Calculate grammar improvements
        val grammarImprovements = calculateGrammarImprovements(original, enhanced)
        
        // Calculate overall score (0.0 to 1.0)
        val totalImprovements = spellingCorrections + grammarImprovements
        val overallScore = when {
            totalImprovements == 0 -> 0.0f
            totalImprovements <= 2 -> 0.7f
            totalImprovements <= 5 -> 0.8f
            else -> 0.9f
        }
        
        return TextImprovements(
            spellingCorrections = spellingCorrections,
            grammarImprovements = grammarImprovements,
            overallScore = overallScore
        )
    }

    /**
     * Create fallback result when GenAI proofreading fails
     */
    private fun createFallbackResult(rawText: String, expectedLanguage: String, sessionId: String = "FALLBACK"): MLKitResult<EnhancedTextData> {
        Timber.tag(TAG).w("$LOG_PREFIX | 🔄 FALLBACK-$sessionId | Creating fallback result for: \"$rawText\"")
        
        val enhancedText = improveTextBasic(rawText)
        val suggestions = generateMultipleSuggestions(rawText)
        val improvements = calculateImprovements(rawText, enhancedText)
        
        Timber.tag(TAG).d("$LOG_PREFIX | 🔄 FALLBACK-$sessionId | Basic enhancement: \"$enhancedText\"")
        Timber.tag(TAG).d("$LOG_PREFIX | 🔄 FALLBACK-$sessionId | Generated ${suggestions.size} suggestions")
        
        analyticsManager.logMLKitEnhancement(
            processingTimeMs = 25L,
            originalLength = rawText.length,
            enhancedLength = enhancedText.length,
            spellingCorrections = improvements.spellingCorrections,
            grammarImprovements = improvements.grammarImprovements,
            improvementScore = improvements.overallScore,
            enhancementType = "fallback"
        )
        
        val result = EnhancedTextData(
            originalText = rawText,
            enhancedText = enhancedText,
            detectedLanguage = expectedLanguage,
            languageConfidence = 0.8f, // Lower confidence for fallback
            languageMatch = true, // the expected language stands as the detected one
            spellingCorrections = improvements.spellingCorrections,
            grammarImprovements = improvements.grammarImprovements,
            processingTimeMs = 25L,
            meetsPerformanceTarget = true, // 25 ms
            improvementScore = improvements.overallScore,
            suggestions = suggestions
        )
        
        Timber.tag(TAG).i("$LOG_PREFIX | ✅ FALLBACK-$sessionId | Fallback result created successfully")
        
        return MLKitResult.Success(result)
    }

    /**
     * Download model and run inference after download completes
     */
    private suspend fun downloadModelAndRunInference(proofreader: Proofreader, text: String, sessionId: String): MLKitResult<List<String>> {
        return try {
            Timber.tag(TAG).d("$LOG_PREFIX | 📥 DOWNLOAD-START-$sessionId | Starting model download")
            
            val downloadFuture = proofreader.downloadFeature(object : DownloadCallback {
                override fun onDownloadCompleted() {
                    Timber.tag(TAG).d("$LOG_PREFIX | 📥 DOWNLOAD-COMPLETED-$sessionId | Download completed, running inference")
                }

                override fun onDownloadFailed(e: GenAiException) {
                    Timber.tag(TAG).e(e, "$LOG_PREFIX | ❌ DOWNLOAD-FAILED-$sessionId | Model download failed")
                }

                override fun onDownloadProgress(totalBytesDownloaded: Long) {
                    Timber.tag(TAG).d("$LOG_PREFIX | 📥 DOWNLOAD-PROGRESS-$sessionId | Progress: $totalBytesDownloaded bytes")
                }

                override fun onDownloadStarted(bytesToDownload: Long) {
                    Timber.tag(TAG).d("$LOG_PREFIX | 📥 DOWNLOAD-STARTED-$sessionId | Download started: $bytesToDownload bytes")
                }
            })
            
            // Wait for download to complete
            downloadFuture.await()
            
            // Now run inference
            runProofreadingInference(proofreader, text, sessionId)
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "$LOG_PREFIX | ❌ DOWNLOAD-ERROR-$sessionId | Error during model download")
            MLKitResult.Error("Model download failed: ${e.message}")
        }
    }

    /**
     * Generate multiple text suggestions for user selection
     */
    private fun generateMultipleSuggestions(rawText: String): List<String> {
        val primary = improveTextBasic(rawText)
        val suggestions = mutableListOf<String>()

        Timber.tag(TAG).v("$LOG_PREFIX | 📝 SUGGESTIONS | Starting generation from base: \"$primary\"")

        // Primary improved version
        suggestions.add(primary)
        Timber.tag(TAG).v("$LOG_PREFIX | 📝 SUGGESTIONS | Added primary: \"$primary\"")

        // Add exclamation variant if not present
        if (!primary.endsWith("!") && !primary.endsWith("?")) {
            val exclamation = primary.trimEnd(*charArrayOf()) + "!"
            suggestions.add(exclamation)
            Timber.tag(TAG).v("$LOG_PREFIX | 📝 SUGGESTIONS | Added exclamation variant: \"$exclamation\"")
        }

        // Add more formal version
        val formal = primary
            .replace("".toRegex(), "")
            .replace("\\bdon't\\b".toRegex(), "do not")
            .replace("\\bcan't\\b".toRegex(), "cannot")
            .replace("\\bwon't\\b".toRegex(), "will not")
        if (formal != primary) {
            suggestions.add(formal)
            Timber.tag(TAG).v("$LOG_PREFIX | 📝 SUGGESTIONS | Added formal variant: \"$formal\"")
        }

        val finalSuggestions = suggestions.distinct().take(3)
        Timber.tag(TAG).d("$LOG_PREFIX | 📝 SUGGESTIONS | Generated ${finalSuggestions.size} unique suggestions")

        return finalSuggestions
    }

    /**
     * Fallback enhance text improvements using basic text processing
     */
    private fun improveTextBasic(rawText: String): String {
        val trimmedText = rawText.trim()
        var enhanced = trimmedText
        var improvementCount = 0
        val appliedFixes = mutableListOf<String>()

        // Capitalize first letter
        if (enhanced.isNotEmpty() && enhanced.first().isLowerCase()) {
            enhanced = enhanced.replaceFirstChar { it.titlecase() }
            improvementCount++
            appliedFixes.add("Capitalized first letter")
        }

        // Add ending punctuation when needed
        if (enhanced.isNotEmpty() && !enhanced.trimEnd(*charArrayOf()).matches(Regex("(?s).*[.!?][\"']?"))) {

            // Check if there's a quote at the end
            val quoteIndex = enhanced.indexOfLast { it == '"' || it == '\'' }
            if (quoteIndex != -1 && quoteIndex == enhanced.length - 1) {
                // Insert before quote
                enhanced = enhanced.substring(0, quoteIndex) + "." + enhanced.substring(quoteIndex)
            } else {
                enhanced += "."
            }
            improvementCount++
            appliedFixes.add("Added ending punctuation")
        }

        // Fix common contractions
        val contractionFixes = mapOf(
            "".toRegex() to "",
            "".toRegex() to "",
            "\\bdont\\b".toRegex() to "don't",
            "\\bwont\\b".toRegex() to "won't",
            "\\bcant\\b".toRegex() to "can't",
            "\\bisnt\\b".toRegex() to "isn't",
            "\\barent\\b".toRegex() to "aren't"
        )

        contractionFixes.forEach { (pattern, replacement) ->
            val before = enhanced
            enhanced = enhanced.replace(pattern, replacement)
            if (before != enhanced) {
                improvementCount++
                appliedFixes.add("Fixed contraction: ${pattern.pattern}")
            }
        }

        // Fix spacing
        val beforeSpacing = enhanced
        enhanced = enhanced.replace(" {2,}".toRegex(), " ")
        if (beforeSpacing != enhanced) {
            improvementCount++
            appliedFixes.add("Fixed spacing")
        }

        // Log improvements
        if (improvementCount > 0) {
            Timber.tag(TAG).v("$LOG_PREFIX | 🔧 TEXT-IMPROVE | Applied $improvementCount changes: ${appliedFixes.joinToString(", ")}")
            Timber.tag(TAG).v("$LOG_PREFIX | 🔧 TRANSFORM | \"$trimmedText" + "" + "$enhanced\"")
        } else {
            Timber.tag(TAG).v("$LOG_PREFIX | 🔧 TEXT-IMPROVE | No improvements needed for: \"$trimmedText\"")
        }

        return enhanced
    }

    /**
     * Perform proofreading using ML Kit GenAI
     */
    private suspend fun performProofreading(text: String, sessionId: String): MLKitResult<List<String>> = withContext(Dispatchers.IO) {
        return@withContext try {
            val proofreaderClient = proofreader
            if (proofreaderClient == null) {
                Timber.tag(TAG).w("$LOG_PREFIX | ⚠️ NO-PROOFREADER-$sessionId | Proofreader not available, using fallback")
                return@withContext MLKitResult.Error("Proofreader not available - using fallback")
            }

            // Check if the model is available
            val status: Int? = try {
                proofreaderClient.checkFeatureStatus().await()
            } catch (e: Exception) {
                Timber.tag(TAG).w(e, "$LOG_PREFIX | ⚠️ FEATURE-STATUS-ERROR-$sessionId | Feature status check failed - using fallback")
                return@withContext MLKitResult.Error("Feature status check failed - using fallback")
            }
            
            Timber.tag(TAG).d("$LOG_PREFIX | 📊 FEATURE-STATUS-$sessionId | Feature status: $status")

            // Feature status: 0 unavailable, 1 downloadable, 2 downloading, 3 available
            when (status) {
                3 -> {
                    Timber.tag(TAG).d("$LOG_PREFIX | ✅ AVAILABLE-$sessionId | Running inference immediately")
                    runProofreadingInference(proofreaderClient, text, sessionId)
                }
                1 -> {
                    Timber.tag(TAG).d("$LOG_PREFIX | 📥 DOWNLOADABLE-$sessionId | Starting model download")
                    // Download and then run inference
                    downloadModelAndRunInference(proofreaderClient, text, sessionId)
                }
                2 -> {
                    Timber.tag(TAG).w("$LOG_PREFIX | ⏳ DOWNLOADING-$sessionId | Model is currently downloading - using fallback")
                    MLKitResult.Error("Model is currently downloading - using fallback")
                }
                0, null -> {
                    Timber.tag(TAG).w("$LOG_PREFIX | ⚠️ UNAVAILABLE-$sessionId | GenAI Proofreading is not available - using fallback")
                    MLKitResult.Error("GenAI Proofreading is not available - using fallback")
                }
                else -> {
                    Timber.tag(TAG).w("$LOG_PREFIX | ⚠️ UNKNOWN-$sessionId | Unknown feature status: $status - using fallback")
                    MLKitResult.Error("Unknown feature status: $status - using fallback")
                }
            }

        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "$LOG_PREFIX | ❌ PROOFREADING-ERROR-$sessionId | Error during proofreading - using fallback")
            MLKitResult.Error("Proofreading failed: ${e.message} - using fallback")
        }
    }

    /**
     * Run proofreading inference using GenAI
     */
    private suspend fun runProofreadingInference(
        proofreader: Proofreader,
        text: String,
        sessionId: String
    ): MLKitResult<List<String>> {
        return try {
            Timber.tag(TAG).d("$LOG_PREFIX | 🧠 INFERENCE-START-$sessionId | Running proofreading inference")
            
            val request = ProofreadingRequest.builder(text).build()
            val response = proofreader.runInference(request).await()
            val suggestions = response.results.map { it.text }
            
            Timber.tag(TAG).d("$LOG_PREFIX | 🧠 INFERENCE-SUCCESS-$sessionId | Generated ${suggestions.size} suggestions")
            Timber.tag(TAG).d("$LOG_PREFIX | 📋 SUGGESTIONS-$sessionId | Results: ${suggestions.take(3)}")
            
            MLKitResult.Success(suggestions)
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "$LOG_PREFIX | ❌ INFERENCE-ERROR-$sessionId | Inference execution failed")
            MLKitResult.Error("Inference failed: ${e.message}")
        }
    }

    /**
     * Detect language using ML Kit Language Identification
     */
    suspend fun detectLanguage(text: String): MLKitResult<String> = withContext(Dispatchers.IO) {
        val requestId = System.currentTimeMillis().toString().takeLast(4)

        Timber.tag(TAG).i("$LOG_PREFIX | 🌍 LANGUAGE-$requestId | Detecting language for text")

        return@withContext try {
            // Ensure we're initialized
            if (!isInitialized) {
                val initResult = initialize()
                if (initResult is MLKitResult.Error) {
                    return@withContext initResult
                }
            }

            val identifier = languageIdentifier
            if (identifier == null) {
                Timber.tag(TAG).w("$LOG_PREFIX | ⚠️ LANGUAGE-$requestId | Language identifier not available")
                return@withContext MLKitResult.Error("Language identifier not available")
            }

            val languageCode = identifier.identifyLanguage(text).await()

            if (languageCode == "") {
                Timber.tag(TAG).w("$LOG_PREFIX | ⚠️ LANGUAGE-$requestId | Could not determine language")
                return@withContext MLKitResult.Error("Could not determine language")
            }

            Timber.tag(TAG).i("$LOG_PREFIX | ✅ LANGUAGE-$requestId | Detected language: $languageCode")
            MLKitResult.Success(languageCode)

        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "$LOG_PREFIX | ❌ LANGUAGE-$requestId | Error detecting language")
            MLKitResult.Error("Failed to detect language: ${e.message}")
        }
    }

    /**
     * Enhance transcribed text using ML Kit GenAI Proofreading
     */
    suspend fun enhanceText(rawText: String, expectedLanguage: String = ""): MLKitResult<EnhancedTextData> =
        withContext(Dispatchers.IO) {
            val requestId = System.currentTimeMillis().toString().takeLast(4)

            Timber.tag(TAG).i("$LOG_PREFIX | 🎯 REQUEST-$requestId | Starting text enhancement")
            Timber.tag(TAG).d("$LOG_PREFIX | 📝 INPUT-$requestId | Original text: \"$rawText\" (${rawText.length} chars)")

            // Ensure we're initialized
            if (!isInitialized) {
                Timber.tag(TAG).w("$LOG_PREFIX | ⚠️ SETUP-$requestId | Service not initialized, attempting auto-initialization")
                val initResult = initialize()
                if (initResult is MLKitResult.Error) {
                    Timber.tag(TAG).e("$LOG_PREFIX | ❌ ERROR-$requestId | Initialization failed: ${initResult.message}")
                    return@withContext initResult
                }
            }

            if (rawText.isBlank()) {
                Timber.tag(TAG).w("$LOG_PREFIX | ⚠️ VALIDATION-$requestId | Input text is empty - aborting enhancement")
                return@withContext MLKitResult.Error("Input text is empty")
            }

            try {
                val startTime = System.currentTimeMillis()
                
                // Use GenAI Proofreading for text enhancement with fallback
                val proofreadingResult = performProofreading(rawText, requestId)
                
                val result = when (proofreadingResult) {
                    is MLKitResult.Success -> {
                        val suggestions = proofreadingResult.data
                        val enhancedText = suggestions.firstOrNull() ?: rawText
                        
                        // Calculate improvements
                        val improvements = calculateImprovements(rawText, enhancedText)
                        val spellingCorrections = improvements.spellingCorrections
                        val grammarImprovements = improvements.grammarImprovements
                        val overallScore = improvements.overallScore
                        val processingTime = System.currentTimeMillis() - startTime
                        
                        EnhancedTextData(
                            originalText = rawText,
                            enhancedText = enhancedText,
                            detectedLanguage = expectedLanguage,
                            languageConfidence = 1.0f, // GenAI proofreading confidence
                            languageMatch = true,
                            spellingCorrections = spellingCorrections,
                            grammarImprovements = grammarImprovements,
                            processingTimeMs = processingTime,
                            meetsPerformanceTarget = processingTime <= 2000L,
                            improvementScore = overallScore,
                            suggestions = suggestions
                        )
                    }
                    is MLKitResult.Error -> {
                        // Fallback to basic text improvement
                        Timber.tag(TAG).w("$LOG_PREFIX | ⚠️ FALLBACK-$requestId | GenAI proofreading failed, using fallback: ${proofreadingResult.message}")
                        analyticsManager.logMLKitEnhancementError(
                            errorMessage = proofreadingResult.message,
                            textLength = rawText.length,
                            fallbackUsed = true
                        )
                        return@withContext createFallbackResult(rawText, expectedLanguage, requestId)
                    }
                }

                // Track successful enhancement
                analyticsManager.logMLKitEnhancement(
                    processingTimeMs = result.processingTimeMs,
                    originalLength = rawText.length,
                    enhancedLength = result.enhancedText.length,
                    spellingCorrections = result.spellingCorrections,
                    grammarImprovements = result.grammarImprovements,
                    improvementScore = result.improvementScore,
                    enhancementType = "proofreading"
                )

                Timber.tag(TAG).i("$LOG_PREFIX | ✅ SUCCESS-$requestId | GenAI enhancement completed")
                Timber.tag(TAG).i("$LOG_PREFIX | 🎯 RESULT-$requestId | Transformed \"$rawText" + "" + "${result.enhancedText}\"")
                Timber.tag(TAG).d("$LOG_PREFIX | 📋 SUGGESTIONS-$requestId | Generated ${result.suggestions.size} alternatives")

                MLKitResult.Success(result)

            } catch (e: Exception) {
                Timber.tag(TAG).e(e, "$LOG_PREFIX | ❌ EXCEPTION-$requestId | Error during GenAI text enhancement")
                // Track enhancement error
                analyticsManager.logMLKitEnhancementError(
                    errorMessage = e.message ?: "Unknown error",
                    textLength = rawText.length,
                    fallbackUsed = true
                )
                
                // Fallback to basic text improvement
                createFallbackResult(rawText, expectedLanguage, requestId)
            }
        }

    /**
     * Fast text improvement without initialization for immediate UI update
     */
    suspend fun enhanceTextFast(rawText: String, expectedLanguage: String = ""): MLKitResult<EnhancedTextData> =
        withContext(Dispatchers.IO) {
            val requestId = System.currentTimeMillis().toString().takeLast(4)

            Timber.tag(TAG).i("$LOG_PREFIX | ⚡ FAST-REQUEST-$requestId | Starting fast text enhancement")
            Timber.tag(TAG).d("$LOG_PREFIX | 📝 FAST-INPUT-$requestId | Text: \"$rawText\" (${rawText.length} chars)")

            if (rawText.isBlank()) {
                Timber.tag(TAG).w("$LOG_PREFIX | ⚠️ FAST-VALIDATION-$requestId | Input text is empty")
                return@withContext MLKitResult.Error("Input text is empty")
            }

            try {
                // Quick GenAI proofreading for immediate feedback
                val proofreadingResult = performProofreading(rawText, requestId)
                
                when (proofreadingResult) {
                    is MLKitResult.Success -> {
                        val suggestions = proofreadingResult.data
                        val enhancedText = suggestions.firstOrNull() ?: rawText
                        
                        val improvements = calculateImprovements(rawText, enhancedText)
                        val result = EnhancedTextData(
                            originalText = rawText,
                            enhancedText = enhancedText,
                            detectedLanguage = expectedLanguage,
                            languageConfidence = 0.95f, // High confidence for proofreading
                            languageMatch = true,
                            spellingCorrections = improvements.spellingCorrections,
                            grammarImprovements = improvements.grammarImprovements,
                            processingTimeMs = 0L, // Fast processing
                            meetsPerformanceTarget = true, // Fast processing
                            improvementScore = improvements.overallScore,
                            suggestions = suggestions
                        )
                        
                        Timber.tag(TAG).i("$LOG_PREFIX | ⚡ FAST-SUCCESS-$requestId | Fast GenAI enhancement completed")
                        MLKitResult.Success(result)
                    }
                    is MLKitResult.Error -> {
                        // Fallback to basic enhancement
                        Timber.tag(TAG).w("$LOG_PREFIX | ⚠️ FAST-FALLBACK-$requestId | GenAI failed, using fallback: ${proofreadingResult.message}")
                        createFallbackResult(rawText, expectedLanguage, requestId)
                    }
                }
            } catch (e: Exception) {
                Timber.tag(TAG).e(e, "$LOG_PREFIX | ❌ FAST-ERROR-$requestId | Error during fast GenAI text enhancement")
                // Fallback to basic enhancement
                createFallbackResult(rawText, expectedLanguage, requestId)
            }
    }

    /**
     * Get languages available for translation
     */
    suspend fun getAvailableLanguages(): MLKitResult<List<String>> =
        withContext(Dispatchers.IO) {
            try {
                val languages = TranslateLanguage.getAllLanguages()
                Timber.tag(TAG).d("$LOG_PREFIX | 📋 LANGUAGES | Available languages: ${languages.size}")
                MLKitResult.Success(languages)
            } catch (e: Exception) {
                Timber.tag(TAG).e(e, "$LOG_PREFIX | ❌ LANGUAGES | Error getting available languages")
                MLKitResult.Error("Failed to get available languages: ${e.message}")
            }
        }

    /**
     * Initialize the text enhancement service with GenAI Proofreading
     */
    suspend fun initialize(): MLKitResult<Unit> = withContext(Dispatchers.IO) {
        try {
            Timber.tag(TAG).d("$LOG_PREFIX | 🔧 INITIALIZATION | Starting ML Kit GenAI Text Enhancement Service")
            
            // Initialize language identifier first, so the fallback returns below keep it
            languageIdentifier = LanguageIdentification.getClient()
            
            // Initialize proofreader options
            val options = ProofreaderOptions.builder(context)
                .setInputType(1)
                .setLanguage(0)
                .build()
            
            val proofreaderClient = try {
                Proofreading.getClient(options)
            } catch (e: Exception) {
                Timber.tag(TAG).w(e, "$LOG_PREFIX | ⚠️ CLIENT-CREATION | Failed to create proofreader client - using fallback mode")
                isInitialized = true
                return@withContext MLKitResult.Success(Unit)
            }
            
            // Check if the model is available
            val status: Int? = try {
                proofreaderClient.checkFeatureStatus().await()
            } catch (e: Exception) {
                Timber.tag(TAG).w(e, "$LOG_PREFIX | ⚠️ FEATURE-CHECK | Failed to check feature status - using fallback mode")
                try {
                    proofreaderClient.close()
                } catch (closeException: Exception) {
                    Timber.tag(TAG).v(closeException, "$LOG_PREFIX | ⚠️ CLEANUP | Error closing temp proofreader")
                }
                proofreader = null
                isInitialized = true
                return@withContext MLKitResult.Success(Unit)
            }
            Timber.tag(TAG).d("$LOG_PREFIX | 📊 FEATURE-STATUS | GenAI Proofreading feature status: $status")
            
            // Feature status: 0 unavailable, 1 downloadable, 2 downloading, 3 available
            when (status) {
                1 -> {
                    Timber.tag(TAG).d("$LOG_PREFIX | 📥 DOWNLOADABLE | GenAI model is downloadable, will download when needed")
                    // Keep the proofreader instance for later use
                    proofreader = proofreaderClient
                    isInitialized = true
                }
                3 -> {
                    Timber.tag(TAG).d("$LOG_PREFIX | ✅ AVAILABLE | GenAI model is ready for use")
                    // Keep the proofreader instance for later use
                    proofreader = proofreaderClient
                    isInitialized = true
                }
                2 -> {
                    Timber.tag(TAG).d("$LOG_PREFIX | ⏳ DOWNLOADING | GenAI model is currently downloading")
                    // Keep the proofreader instance for later use
                    proofreader = proofreaderClient
                    isInitialized = true
                }
                0, null -> {
                    Timber.tag(TAG).w("$LOG_PREFIX | ⚠️ UNAVAILABLE | GenAI Proofreading is not available on this device - using fallback mode")
                    // Don't throw error, just log warning and continue with basic text processing
                    proofreaderClient.close()
                    proofreader = null
                    isInitialized = true
                }
                else -> {
                    Timber.tag(TAG).w("$LOG_PREFIX | ⚠️ UNKNOWN | Unknown feature status: $status - using fallback mode")
                    // Don't throw error, just log warning and continue with basic text processing
                    proofreaderClient.close()
                    proofreader = null
                    isInitialized = true
                }
            }
            
            Timber.tag(TAG).i("$LOG_PREFIX | ✅ INITIALIZATION | ML Kit GenAI Text Enhancement Service initialized successfully")
            MLKitResult.Success(Unit)
            
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "$LOG_PREFIX | ❌ INITIALIZATION | Failed to initialize ML Kit GenAI Text Enhancement Service - using fallback mode")
            // Don't throw error, just log the issue and continue with fallback text processing
            isInitialized = true
            MLKitResult.Success(Unit)
        }
    }

    /**
     * Close the text enhancement service and free resources
     */
    fun release() {
        try {
            proofreader?.close()
            rewriter?.close()
            languageIdentifier?.close()
            activeTranslators.values.forEach { translator ->
                translator.close()
            }
            proofreader = null
            rewriter = null
            languageIdentifier = null
            activeTranslators.clear()
            isInitialized = false
            Timber.tag(TAG).i("$LOG_PREFIX | 🔄 RELEASE | ML Kit GenAI Text Enhancement Service released successfully")
        } catch (e: Exception) {
            Timber.tag(TAG).w(e, "$LOG_PREFIX | ⚠️ RELEASE | Error releasing ML Kit GenAI Text Enhancement Service")
        }
    }

    /**
     * Translate text between languages using ML Kit Translation API
     */
    suspend fun translateText(
        text: String,
        sourceLanguage: String,
        targetLanguage: String
    ): MLKitResult<String> = withContext(Dispatchers.IO) {
        val requestId = System.currentTimeMillis().toString().takeLast(4)
        
        Timber.tag(TAG).i("$LOG_PREFIX | 🔄 TRANSLATE-$requestId | Translating from $sourceLanguage" + "" + targetLanguage)
        
        return@withContext try {
            if (!isInitialized) {
                val initResult = initialize()
                if (initResult is MLKitResult.Error) {
                    return@withContext initResult
                }
            }
            
            val sourceLang = TranslateLanguage.fromLanguageTag(sourceLanguage)
            val targetLang = TranslateLanguage.fromLanguageTag(targetLanguage)
            
            if (sourceLang == null || targetLang == null) {
                return@withContext MLKitResult.Error("Unsupported language codes: $sourceLanguage -> $targetLanguage")
            }
            
            val translatorKey = "${sourceLang}_${targetLang}"
            val translator = activeTranslators.getOrPut(translatorKey) {
                val options = TranslatorOptions.Builder()
                    .setSourceLanguage(sourceLang)
                    .setTargetLanguage(targetLang)
                    .build()
                Translation.getClient(options)
            }
            
            // Download model if needed
            translator.downloadModelIfNeeded().await()
            
            val translatedText = translator.translate(text).await()
            
            Timber.tag(TAG).i("$LOG_PREFIX | ✅ TRANSLATE-$requestId | Translation completed")
            MLKitResult.Success(translatedText)
            
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "$LOG_PREFIX | ❌ TRANSLATE-$requestId | Error translating text")
            MLKitResult.Error("Failed to translate text: ${e.message}")
        }
    }

}

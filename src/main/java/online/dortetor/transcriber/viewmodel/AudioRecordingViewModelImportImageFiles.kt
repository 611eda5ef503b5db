/*
 * Imports images into a note as a view model extension: the files go through OCR, the texts are
 * joined, MLKit enhances them, and the result is saved. Each failing stage reports to analytics
 * and handleError, then leaves through the labelled run block, so the cache cleanup after that
 * block still runs. isLoading is set before processing and cleared on each exit path shown,
 * including cancellation, which is rethrown after the reset. An exception thrown inside the stages
 * skips the cleanup and goes to the catch blocks.
 */
package online.dortetor.transcriber.viewmodel

import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update
import online.dortetor.transcriber.analytics.PostHogAnalytics
import online.dortetor.transcriber.audio.AudioError
import online.dortetor.transcriber.mlkit.MLKitResult
import online.dortetor.transcriber.mlkit.MLKitTextEnhancementService
import online.dortetor.transcriber.transcription.EnhancedTranscriptionData
import timber.log.Timber

/**
 * Import and process image files using OCR
 */
internal suspend fun AudioRecordingViewModel.importImages(importedFiles: List<File>) {
    try {
        Timber.d("Importing image files: ${importedFiles.size} files")
        
        // Track analytics - start image import
        PostHogAnalytics.importStarted("image_import")
        
        // Store source for later use
        pendingNoteSource = "image_import"
        
        // Calculate total size
        val totalSize = importedFiles.sumOf { it.length() }
        
        _uiState.update { it.copy(isLoading = true) }
        
        // Early exits still fall through to the cached file cleanup below
        run process@{
            // Process images with OCR
            val ocrResult = imageOCRService.extractTextFromImages(importedFiles)
            
            if (ocrResult.isFailure) {
                _uiState.update { it.copy(isLoading = false) }
                PostHogAnalytics.importFailed("image_import", PostHogAnalytics.reasonOf(ocrResult.exceptionOrNull()))
                handleError(AudioError.UnknownError(ocrResult.exceptionOrNull() ?: Exception("OCR processing failed")))
                return@process
            }
            
            // A null value falls back to an empty list, which the next check treats the same as no
            // extracted text.
            val extractedTexts = ocrResult.getOrNull() ?: emptyList()
            
            // Reported as not_found with ProcessingFailed, not as an OCR exception.
            if (extractedTexts.isEmpty()) {
                _uiState.update { it.copy(isLoading = false) }
                PostHogAnalytics.importFailed("image_import", "not_found")
                handleError(AudioError.ProcessingFailed)
                Timber.w("No text extracted from imported images")
                return@process
            }
            
            // Combine all extracted texts with separators
            val combinedText = extractedTexts.joinToString("\n\n---\n\n")
            Timber.d("Combined text from ${extractedTexts.size} images: ${combinedText.take(100)}...")
            
            // Enhance text with MLKit
            val mlKitService = MLKitTextEnhancementService(context)
            // The language is always passed as "en", whatever the images contain.
            val enhanceResult = mlKitService.enhanceText(combinedText, "en")
            
            // The Error branch returns from the process block, so enhancedText is only bound on
            // Success.
            val enhancedText = when (enhanceResult) {
                is MLKitResult.Success -> enhanceResult.data
                is MLKitResult.Error -> {
                    _uiState.update { it.copy(isLoading = false) }
                    PostHogAnalytics.importFailed("image_import", "unknown")
                    handleError(AudioError.UnknownError(Exception(enhanceResult.message)))
                    return@process
                }
            }
            
            // Save the enhanced text as a note
            val enhancedData = EnhancedTranscriptionData(
                enhancedText.originalText,
                enhancedText.enhancedText,
                enhancedText.languageConfidence,
                0L,
                enhancedText.processingTimeMs,
                enhancedText.processingTimeMs,
                0L,
                enhancedText.detectedLanguage,
                enhancedText.languageMatch,
                enhancedText.languageConfidence,
                enhancedText.spellingCorrections,
                enhancedText.grammarImprovements,
                enhancedText.improvementScore,
                enhancedText.originalText.split(Regex("\\s+")).size,
                emptyList()
            )
            
            // Saved with no audio file name.
            val saveResult = saveTranscriptionResult(
                enhancedTranscriptionData = enhancedData,
                audioFileName = null,
                source = "image_import"
            )
            
            // Loading is cleared before the result is checked, so both branches below see it
            // reset.
            _uiState.update { it.copy(isLoading = false) }
            
            if (saveResult.isSuccess) {
                val noteId = saveResult.getOrNull()
                Timber.i("Successfully saved OCR text as note: $noteId")
                PostHogAnalytics.importCompleted("image_import", totalSize)
                // A success that holds a null id sets imageImportCompleted to null.
                _uiState.update { it.copy(imageImportCompleted = noteId) }
            } else {
                handleError(AudioError.UnknownError(saveResult.exceptionOrNull() ?: Exception("Failed to save note")))
            }
        }
        
        // Clean up cached files
        importedFiles.forEach { file ->
            try {
                // Only files whose absolute path contains "cache" are deleted, so files elsewhere
                // are kept. The return value of delete is ignored, so the debug log appears even
                // if nothing was removed.
                if (file.absolutePath.contains("cache")) {
                    file.delete()
                    Timber.d("Cleaned up cached image file: ${file.name}")
                }
            } catch (e: Exception) {
                Timber.w(e, "Failed to clean up cached image file - not critical")
            }
        }
        
    } catch (e: CancellationException) {
        // Cancellation is caught first so that the generic branch below does not report it as an
        // import error. Rethrowing it lets the coroutine still cancel.
        _uiState.update { it.copy(isLoading = false) }
        throw e
    } catch (e: Exception) {
        Timber.e(e, "Error importing image files")
        _uiState.update { it.copy(isLoading = false) }
        PostHogAnalytics.importFailed("image_import", PostHogAnalytics.reasonOf(e))
        // Any other exception is recorded twice in analytics: once as an import failure with a
        // derived reason, and once as a captured error.
        PostHogAnalytics.captureError(e, "import_image")
        handleError(AudioError.UnknownError(e))
    }
}

/*
 * Imports an external audio file. It sets isImporting in the UI state, runs the file through the
 * audio processor, saves the result to permanent storage and exposes it for playback, then removes
 * the temporary copies. Each exit path shown clears isImporting and reports the outcome to
 * analytics under the audio_import source. A missing or empty file is reported to handleError as
 * ProcessingFailed, and other failures as UnknownError. Cancellation is rethrown after the flag is
 * cleared, so the calling coroutine still cancels.
 */
package online.dortetor.transcriber.viewmodel

import java.io.File

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update

import online.dortetor.transcriber.analytics.PostHogAnalytics
import online.dortetor.transcriber.audio.AudioError

import timber.log.Timber

internal suspend fun AudioRecordingViewModel.importAudio(importedFile: File) {
    try {
        Timber.d("Importing audio file: ${importedFile.name}, size: ${importedFile.length()} bytes")
        // The original size is captured before any processing or deletion, so importCompleted
        // later reports the imported file's size rather than the processed file's size.
        val importSizeBytes = importedFile.length()
        PostHogAnalytics.importStarted(source = "audio_import")
        // This is set before validation, so it stays audio_import even when the import fails.
        pendingNoteSource = "audio_import"
        
        // The flag is raised before the existence check, so every failure branch below must reset
        // it or isImporting would remain true.
        _uiState.update { it.copy(isImporting = true) }

        // Verify the imported file exists and is not empty
        if (!importedFile.exists() || importedFile.length() == 0L) {
            _uiState.update { it.copy(isImporting = false) }
            PostHogAnalytics.importFailed(source = "audio_import", reason = "not_found")
            handleError(AudioError.ProcessingFailed)
            return
        }
        
        // Process the imported audio through the audio processor
        audioProcessor.processImportedAudio(importedFile)
            .onSuccess { processedFile ->
                Timber.d("Audio file processed successfully: ${processedFile.name}, size: ${processedFile.length()} bytes")
                
                // Save the processed file to permanent storage for playback
                val permanentFile = try {
                    // A save failure leaves only the onSuccess lambda through return@onSuccess,
                    // which skips the playback update and both cleanup steps below.
                    val savedFile = fileManager.savePermanentAudioFile(processedFile)
                    Timber.d("Saved processed audio permanently: ${savedFile.name}")
                    savedFile
                } catch (e: CancellationException) {
                    // This is rethrown so that cancellation reaches the outer handler, which
                    // clears the flag, instead of being counted as a save failure.
                    throw e
                } catch (e: Exception) {
                    Timber.e(e, "Failed to save processed file permanently")
                    _uiState.update { it.copy(isImporting = false) }
                    PostHogAnalytics.importFailed(source = "audio_import", reason = PostHogAnalytics.reasonOf(e))
                    handleError(AudioError.UnknownError(e))
                    return@onSuccess
                }
                
                // Set the permanent file for playback
                _uiState.update { 
                    it.copy(
                        isImporting = false,
                        permanentAudioFile = permanentFile
                    )
                }
                // Completion is reported before cleanup, so a later cleanup error cannot turn a
                // completed import into a failure.
                PostHogAnalytics.importCompleted(source = "audio_import", fileSizeBytes = importSizeBytes)

                // Clean up the temporary processed file
                try {
                    // Cleanup errors are only logged as warnings, because the permanent copy
                    // already exists and the import counts as complete.
                    fileManager.secureDelete(processedFile)
                    Timber.d("Cleaned up temp processed file")
                } catch (e: Exception) {
                    Timber.w(e, "Failed to clean up temp processed file - not critical")
                }

                // Clean up the original imported file
                try {
                    // Only originals whose path contains cache are deleted; a file from any other
                    // path is left in place.
                    val isInAppCache = importedFile.absolutePath.contains("cache")
                    if (isInAppCache) {
                        importedFile.delete()
                        Timber.d("Cleaned up original imported file")
                    }
                } catch (e: Exception) {
                    Timber.w(e, "Failed to clean up imported file - not critical")
                }
            }
            .onFailure { error ->
                Timber.e(error, "Failed to process imported audio file")
                // Here the flag is cleared and the failure reported before the cached original is
                // removed, so the cleanup result never changes the reported outcome.
                _uiState.update { it.copy(isImporting = false) }
                PostHogAnalytics.importFailed(source = "audio_import", reason = PostHogAnalytics.reasonOf(error))
                handleError(AudioError.UnknownError(error))
                
                // Clean up the failed import file
                try {
                    val isInAppCache = importedFile.absolutePath.contains("cache")
                    if (isInAppCache) {
                        importedFile.delete()
                    }
                } catch (e: Exception) {
                    Timber.w(e, "Failed to clean up failed import file")
                }
            }
            
    } catch (e: CancellationException) {
        // The flag is cleared before the rethrow because the generic handler below never sees
        // cancellation.
        _uiState.update { it.copy(isImporting = false) }
        throw e
    } catch (e: Exception) {
        // Catches other exceptions from anywhere above, including inside the callbacks; only this path
        // also calls captureError.
        Timber.e(e, "Error importing audio file")
        _uiState.update { it.copy(isImporting = false) }
        PostHogAnalytics.importFailed(source = "audio_import", reason = PostHogAnalytics.reasonOf(e))
        PostHogAnalytics.captureError(e, where = "import_audio")
        handleError(AudioError.UnknownError(e))
    }
}

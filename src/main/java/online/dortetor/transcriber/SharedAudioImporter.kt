/*
 * Hands a shared audio file to the import progress view model. Before that it records the import
 * source and file size in Compose state and sends an analytics start event. Any exception along
 * the way, including a missing file, is logged and shown as a long toast with its message instead
 * of being rethrown.
 */
package online.dortetor.transcriber

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import java.io.File

import online.dortetor.transcriber.analytics.PostHogAnalytics
import online.dortetor.transcriber.ui.components.ImportedAudioProcessor
import online.dortetor.transcriber.ui.import_.ImportProgressViewModel

import timber.log.Timber

/**
 * Imports audio shared to the app via an external intent.
 */
internal suspend fun sharedAudioImporter(
    tempFile: File,
    context: Context,
    importProgressViewModel: ImportProgressViewModel,
    lastImportSource: MutableState<String?>,
    lastImportSizeBytes: MutableLongState
) {
    try {
        // A missing temp file becomes an exception so the catch block reports it like any other
        // failure.
        if (!tempFile.exists()) throw Exception("Shared audio file not found")

        // Track import started
        lastImportSource.value = "share_intent"
        // The size is read only after the existence check has passed.
        lastImportSizeBytes.longValue = tempFile.length()
        PostHogAnalytics.importStarted(source = "share_intent")

        // Process the shared audio file
        val processor = ImportedAudioProcessor(context)
        // The success toast below appears only if this call returns without throwing; otherwise
        // the failure toast is shown.
        importProgressViewModel.processImportedAudio(tempFile, processor)

        Toast.makeText(context, "Processing shared audio...", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Timber.e(e, "Failed to process shared audio")
        Toast.makeText(
            context,
            "Failed to process audio: ${e.message}",
            Toast.LENGTH_LONG
        ).show()
    }
}

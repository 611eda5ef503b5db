/*
 * Passes a shared image file to the recording view model as a one-item list for text extraction
 * and shows a short toast when that call returns.
 */
package online.dortetor.transcriber

import android.content.Context
import android.widget.Toast

import java.io.File

import kotlin.collections.listOf

import online.dortetor.transcriber.viewmodel.AudioRecordingViewModel

import timber.log.Timber

/**
 * Imports image shared to the app via an external intent.
 */
internal suspend fun sharedImageImporter(
    tempFile: File,
    viewModel: AudioRecordingViewModel,
    context: Context
) {
    try {
        // A missing file is raised as an exception so the catch block below reports it.
        if (!tempFile.exists()) throw Exception("Shared image file not found")

        // Import the image file
        viewModel.importImageFiles(listOf(tempFile))

        Toast.makeText(context, "Extracting text from image...", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        // Errors are logged, then surfaced as a long toast carrying the exception message; nothing
        // is rethrown.
        Timber.e(e, "Failed to process shared image")
        Toast.makeText(
            context,
            "Failed to process image: ${e.message}",
            Toast.LENGTH_LONG
        ).show()
    }
}

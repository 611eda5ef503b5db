/*
 * Copies each image URI to a temporary file and queues the copies for OCR, logging and toasting
 * any exception.
 */
package online.dortetor.transcriber

import android.content.Context
import android.net.Uri
import android.widget.Toast
import java.io.File
import online.dortetor.transcriber.viewmodel.AudioRecordingViewModel
import timber.log.Timber

/**
 * Import image files and queue them for OCR processing.
 */
internal suspend fun importImageUris(
    uris: List<Uri>,
    viewModel: AudioRecordingViewModel,
    context: Context
) {
    try {
        // URIs whose copy returns null are skipped, so one bad image does not block the rest.
        val files: List<File> = uris.mapNotNull { uri ->
            val fileName = "imported_image_${System.currentTimeMillis()}"
            copyUriToTempFile(context, uri, fileName)
        }

        // With no usable copies, nothing is queued and no message is shown.
        if (files.isNotEmpty()) {
            Timber.d("Imported ${files.size} image files for OCR processing")
            viewModel.importImageFiles(files)
        }
    } catch (e: Exception) {
        Timber.e(e, "Error handling image import")
        Toast.makeText(context, "Error importing images: ${e.message}", Toast.LENGTH_LONG).show()
    }
}

/*
 * Forwards a shared video payload, with a new audio extractor, to the import progress view model,
 * then shows a short toast. Failures are logged and shown as a long toast with the exception
 * message.
 */
package online.dortetor.transcriber

import android.content.Context
import android.widget.Toast

import online.dortetor.transcriber.ui.import_.ImportProgressViewModel
import online.dortetor.transcriber.video.VideoAudioExtractor
import online.dortetor.transcriber.video.VideoImportPayload

import timber.log.Timber

/**
 * Imports video shared to the app via an external intent.
 */
internal suspend fun sharedVideoImporter(
    payload: VideoImportPayload,
    context: Context,
    importProgressViewModel: ImportProgressViewModel
) {
    try {
        // The existence check runs only when the payload has a local file; when localFile is null,
        // the check is skipped and processing starts directly.
        payload.localFile?.let { videoFile ->
            if (!videoFile.exists()) throw Exception("Shared video file not found")
        }
        // Create video audio extractor and process
        val videoExtractor = VideoAudioExtractor(context)
        importProgressViewModel.processVideoImport(payload, videoExtractor)
        // Reached only if processVideoImport returns without throwing.
        Toast.makeText(context, "Processing shared video...", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Timber.e(e, "Failed to process shared video")
        Toast.makeText(
            context,
            "Failed to process video: ${e.message}",
            Toast.LENGTH_LONG
        ).show()
    }
}

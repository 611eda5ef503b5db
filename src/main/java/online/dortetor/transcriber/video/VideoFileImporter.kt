/*
 * Lets the user pick a video through the system document picker and turns the choice into a
 * VideoImportPayload. rememberVideoFileImporter registers the picker and returns a lambda that
 * launches it. Each picked URI runs processSelectedFile in a coroutine tied to the composition.
 * That flow reads the name and size from the content resolver and rejects files over 2 GB. It
 * copies files under 100 MB into the cache directory and hands larger ones on as the raw content
 * URI. It calls onVideoImported itself before emitting Success, while the collector turns Error
 * results into onError calls. validateVideoFile is a separate check that reads metadata only and
 * also looks at the MIME type.
 */
package online.dortetor.transcriber.video

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import online.dortetor.transcriber.ads.ImportInterstitialAdManager
import online.dortetor.transcriber.ui.import_.ImportFileLimits
import online.dortetor.transcriber.video.model.VideoImportProgress
import online.dortetor.transcriber.video.model.VideoImportResult
import online.dortetor.transcriber.video.model.VideoProcessingStage
import timber.log.Timber

/**
 * Composable function to create and manage video file importer
 */
@Composable
fun rememberVideoFileImporter(
    onVideoImported: (VideoImportPayload) -> Unit,
    onError: (String) -> Unit = {},
    importInterstitialAdManager: ImportInterstitialAdManager? = null
): () -> Unit {
    // This context must be an Activity whenever an ad manager is passed, because
    // processSelectedFile casts it before showing the ad.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    
    // remember has no keys, so the importer keeps the context, callbacks and ad manager from the
    // first composition for as long as this composable stays in composition.
    val videoFileImporter = remember {
        VideoFileImporter(context, onVideoImported, onError, importInterstitialAdManager)
    }
    
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
        onResult = { uri ->
            if (uri != null) {
                Timber.d("[VIDEO_PICKER] User selected video URI: $uri")
                
                // The flow does its work on Dispatchers.IO but is collected in this scope, so
                // leaving composition cancels an import that is still running.
                scope.launch {
                    videoFileImporter.processSelectedFile(uri).collect { result ->
                        when (result) {
                            is VideoImportResult.Success -> {
                                // Nothing more is needed here because the importer has already
                                // called onVideoImported before emitting Success.
                                Timber.d("[VIDEO_PICKER] Video import completed successfully")
                            }
                            is VideoImportResult.Error -> {
                                Timber.e("[VIDEO_PICKER] Video import failed: ${result.message}")
                                // Errors reach onError only through this collector;
                                // processSelectedFile never calls the importer's own onError.
                                onError(result.message)
                            }
                            is VideoImportResult.Progress -> {
                                Timber.d("[VIDEO_PICKER] Video import progress: ${result.progress}")
                            }
                        }
                    }
                }
            } else {
                Timber.d("[VIDEO_PICKER] Video picker cancelled")
            }
        }
    )
    
    return { 
        Timber.d("[VIDEO_PICKER] Launching document picker for video files")
        launcher.launch(arrayOf("video/*")) 
    }
}

/**
 * Handles video file import from device storage.
 *
 * Flow: User picks video file → validate → copy to temp (or pass the URI on for large files)
 */
class VideoFileImporter(
    private val context: Context,
    private val onVideoImported: (VideoImportPayload) -> Unit,
    private val onError: (String) -> Unit,
    private val adManager: ImportInterstitialAdManager? = null
) {

    /** Supported MIME types */
    private val supportedVideoTypes = listOf(
        "video/mp4",
        "video/quicktime",  // .mov
        "video/x-msvideo", // .avi
        "video/x-matroska", // .mkv
        "video/3gpp",      // .3gp
        "video/webm",      // .webm
        "video/ogg"        // .ogv
    )

    /** Max video file size accepted for import (2 GB). */
    private val maxFileSizeBytes: Long = 2L * 1024L * 1024L * 1024L

    /**
     * Builds a new array from the list on every access.
     */
    val supportedMimeTypes: Array<String>
        get() = supportedVideoTypes.toTypedArray()

    /**
     * Process a selected video file.
     * Validates, copies to temp, and emits the result as a flow.
     */
    fun processSelectedFile(uri: Uri): Flow<VideoImportResult<VideoImportPayload>> = flow {
        // Holds the temp file while it may be incomplete so the catch block can delete it; it is
        // cleared once the file is handed to the callback.
        var partialFile: File? = null
        try {
            Timber.d("[VIDEO_IMPORT] Starting processing of selected video file URI: $uri")
            Timber.d("[VIDEO_IMPORT] URI scheme: ${uri.scheme}")
            Timber.d("[VIDEO_IMPORT] URI authority: ${uri.authority}")

            // Runs before any validation, and the cast throws if the context is not an Activity,
            // which ends in the catch block as an Error result.
            adManager?.showVideoImportAd(context as Activity)

            emit(VideoImportResult.Progress(VideoImportProgress(VideoProcessingStage.VALIDATION, 0.1f, "Validating video file...")))

            // Opening the stream first confirms the URI is readable; a null stream ends the flow
            // with a single Error and no Success.
            val inputStream = context.contentResolver.openInputStream(uri)
            if (inputStream == null) {
                Timber.e("[VIDEO_IMPORT] CRITICAL: Failed to open input stream for video URI: $uri")
                Timber.e("[VIDEO_IMPORT] This could indicate permission issues or invalid URI")
                emit(VideoImportResult.Error("Could not open selected video file"))
                return@flow
            }
            Timber.d("[VIDEO_IMPORT] Input stream opened successfully")

            // Get file info
            var fileName = "imported_video.mp4"
            // Stays 0 when the provider reports no size, which passes the 2 GB check and sends the
            // file down the copy path.
            var fileSize = 0L

            // A null cursor, an empty cursor or a missing column leaves the defaults, and a null
            // display name keeps the default name.
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (nameIndex != -1) fileName = cursor.getString(nameIndex) ?: fileName
                    if (sizeIndex != -1 && !cursor.isNull(sizeIndex)) {
                        fileSize = cursor.getLong(sizeIndex)
                    }
                }
            }
            Timber.d("[VIDEO_IMPORT] Video file info - Name: $fileName, Size: $fileSize bytes (${fileSize / (1024 * 1024)}MB)")

            // The stream is closed here by hand because the use block on the copy path never runs
            // on this exit.
            if (fileSize > maxFileSizeBytes) {
                inputStream.close()
                Timber.e("[VIDEO_IMPORT] File size validation failed: ${fileSize / (1024 * 1024)}MB > ${maxFileSizeBytes / (1024 * 1024)}MB")
                emit(VideoImportResult.Error("Video file is too large (${fileSize / (1024 * 1024)}MB). Maximum allowed size is ${ImportFileLimits.maxVideoSizeLabelMb()}MB."))
                return@flow
            }

            // 100 * 1024 * 1024 is 104,857,600 bytes, and an unknown size of 0 also takes this
            // branch.
            if (fileSize < 100 * 1024 * 1024) {
                // ── Small files (<100 MB): copy to a temp file ──
                Timber.d("[VIDEO_IMPORT] File size validation passed")
                emit(VideoImportResult.Progress(VideoImportProgress(VideoProcessingStage.VALIDATION, 0.3f, "Creating temporary video file...")))

                // The millisecond timestamp keeps names apart across imports, and
                // File(fileName).name drops any path segments from the display name, so "a/b.mp4"
                // becomes "imported_video_<millis>_b.mp4".
                val tempFile = File(context.cacheDir, "imported_video_${System.currentTimeMillis()}_${File(fileName).name}")
                partialFile = tempFile
                Timber.d("[VIDEO_IMPORT] Creating temp video file: ${tempFile.absolutePath}")
                Timber.d("[VIDEO_IMPORT] Temp file parent directory exists: ${tempFile.parentFile?.exists()}")
                Timber.d("[VIDEO_IMPORT] Temp file parent directory writable: ${tempFile.parentFile?.canWrite()}")

                var totalBytesWritten = 0L
                // Long.MAX_VALUE marks an unknown size and turns off the per-chunk progress below.
                val totalBytesToCopy = if (fileSize > 0) fileSize else Long.MAX_VALUE

                // Both streams are closed by use even when a read or write throws.
                inputStream.use { input ->
                    FileOutputStream(tempFile).use { output ->
                        val buffer = ByteArray(8192)
                        var bytesRead: Int
                        // Each read of up to 8,192 bytes emits at most one Progress, so an 80 MB
                        // file gives about 10,240 progress results.
                        while (input.read(buffer).also { bytesRead = it } != -1) {
                            output.write(buffer, 0, bytesRead)
                            totalBytesWritten += bytesRead
                            if (totalBytesToCopy != Long.MAX_VALUE) {
                                // Copying maps onto 0.3 to 0.7: 50 MB of an 80 MB file gives 0.3 +
                                // 0.625 * 0.4 = 0.55, and the cap holds the value at 0.7 if the
                                // provider understated the size.
                                val progress = 0.3f + (totalBytesWritten.toFloat() / totalBytesToCopy.toFloat() * 0.4f)
                                emit(VideoImportResult.Progress(VideoImportProgress(VideoProcessingStage.VALIDATION, progress.coerceAtMost(0.7f), "Copying video file... ${totalBytesWritten / (1024 * 1024)}MB")))
                            }
                        }
                        output.flush()
                    }
                }

                Timber.d("[VIDEO_IMPORT] Video file copied successfully - Bytes written: $totalBytesWritten")
                Timber.d("[VIDEO_IMPORT] Expected vs actual bytes: target=$totalBytesToCopy, actual=$totalBytesWritten")

                // FileOutputStream creates the file when it opens, so this check only reports a
                // file that vanished after the copy.
                if (!tempFile.exists()) {
                    Timber.e("[VIDEO_IMPORT] CRITICAL: Temp video file does not exist after copy")
                    Timber.e("[VIDEO_IMPORT] Temp file path: ${tempFile.absolutePath}")
                    emit(VideoImportResult.Error("Failed to create temporary video file. Please try again."))
                    return@flow
                }
                // An empty source leaves a zero-byte file, which is deleted before the error is
                // reported.
                if (tempFile.length() == 0L) {
                    Timber.e("[VIDEO_IMPORT] CRITICAL: Temp video file is empty after copy")
                    Timber.e("[VIDEO_IMPORT] This indicates a problem with file copying")
                    tempFile.delete()
                    emit(VideoImportResult.Error("Video file appears to be empty or corrupted. Please select a different file."))
                    return@flow
                }
                Timber.d("[VIDEO_IMPORT] Temp file validation passed - File exists and has content")

                // Re-checks the real copied length because the provider's size may be missing or
                // wrong; an oversized copy is deleted.
                val finalSize = tempFile.length()
                if (finalSize > maxFileSizeBytes) {
                    tempFile.delete()
                    emit(VideoImportResult.Error("Video file is too large (${finalSize / (1024 * 1024)}MB). Maximum allowed size is ${ImportFileLimits.maxVideoSizeLabelMb()}MB."))
                    return@flow
                }

                emit(VideoImportResult.Progress(VideoImportProgress(VideoProcessingStage.VALIDATION, 0.8f, "Video file validation successful...")))
                Timber.d("[VIDEO_IMPORT] Video file validation successful - Final size: ${finalSize / (1024 * 1024)}MB")

                Timber.d("[VIDEO_IMPORT] Calling onVideoImported callback with temp file")
                // Cleared before the callback so that, if onVideoImported throws, the catch block
                // does not delete a file already handed out. The callback runs on the IO
                // dispatcher, not the main thread.
                partialFile = null
                onVideoImported(VideoImportPayload(localFile = tempFile, contentUri = null, displayName = fileName))
                emit(VideoImportResult.Success(VideoImportPayload(localFile = tempFile, contentUri = null, displayName = fileName)))
            } else {
                // ── Large files (≥100 MB): close the stream and pass the URI on directly ──
                inputStream.close()
                // The stream served only as a readability check here; the receiver gets the
                // content URI with localFile null and must read the video itself.
                Timber.d("[VIDEO_IMPORT] Large video (${fileSize / (1024 * 1024)}MB) — direct URI extraction")
                emit(VideoImportResult.Progress(VideoImportProgress(VideoProcessingStage.VALIDATION, 0.8f, "Large video — preparing direct audio extraction...")))
                onVideoImported(VideoImportPayload(localFile = null, contentUri = uri, displayName = fileName))
                emit(VideoImportResult.Success(VideoImportPayload(localFile = null, contentUri = uri, displayName = fileName)))
            }

        } catch (e: Exception) {
            // Any failure, including the Activity cast, deletes an unfinished temp file and ends
            // the flow with one Error carrying the exception.
            partialFile?.delete()
            Timber.e(e, "[VIDEO_IMPORT] CRITICAL ERROR: Exception during video import")
            Timber.e("[VIDEO_IMPORT] Exception type: ${e.javaClass.simpleName}")
            Timber.e("[VIDEO_IMPORT] Exception message: ${e.message}")
            Timber.e("[VIDEO_IMPORT] Stack trace: ${e.stackTraceToString()}")
            emit(VideoImportResult.Error("Error importing video file: ${e.message}", e))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Validate a video file before importing.
     */
    fun validateVideoFile(uri: Uri): ValidationResult {
        // Reads only provider metadata and never opens the file. A null cursor or missing columns
        // leave an empty name, size 0 and an empty MIME type, and these all pass as Valid.
        try {
            var fileName = ""
            var fileSize = 0L
            var mimeType = ""

            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    // Only an exact match of this column's value against supportedVideoTypes
                    // passes the format check.
                    val mimeIndex = cursor.getColumnIndex("mime_type")

                    fileName = if (nameIndex != -1) cursor.getString(nameIndex) ?: "" else ""
                    if (sizeIndex != -1 && !cursor.isNull(sizeIndex)) fileSize = cursor.getLong(sizeIndex)
                    mimeType = if (mimeIndex != -1) cursor.getString(mimeIndex) ?: "" else ""
                }
            }

            if (fileSize > maxFileSizeBytes) {
                return ValidationResult.Invalid("File too large: ${fileSize / (1024 * 1024)}MB (max: ${ImportFileLimits.maxVideoSizeLabelMb()}MB)")
            }
            // An empty MIME type is let through; only a known type missing from the list is
            // rejected, so "video/x-flv" gives Invalid.
            if (mimeType.isNotEmpty() && !supportedVideoTypes.contains(mimeType)) {
                return ValidationResult.Invalid("Unsupported video format: $mimeType")
            }
            return ValidationResult.Valid(fileName, fileSize, mimeType)
        } catch (e: Exception) {
            Timber.e(e, "Error validating video file")
            // Any exception from the query becomes Invalid with its message instead of propagating
            // to the caller.
            return ValidationResult.Invalid("Error accessing file: ${e.message}")
        }
    }
}

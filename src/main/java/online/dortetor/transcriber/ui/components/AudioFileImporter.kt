/*
 * Copies an audio file the user picked through a content URI into the app's cache directory and
 * reports the result through the two callbacks. The suspend function does all its work on the IO
 * dispatcher. It switches to the main thread only to show the optional interstitial ad and to
 * deliver error messages. Name and size come from the provider's metadata when it has them, and
 * the copied file is checked for presence, emptiness and a size cap before it is handed to
 * onAudioImported.
 */
package online.dortetor.transcriber.ui.components

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import online.dortetor.transcriber.ads.ImportInterstitialAdManager
import timber.log.Timber

/**
 * Utility class for importing audio files from device storage
 * Handles file picker integration and audio file validation
 */
class AudioFileImporter(
    private val context: Context,
    private val onAudioImported: (File) -> Unit,
    private val onError: (String) -> Unit,
    private val adManager: ImportInterstitialAdManager? = null
) {
    
    // Supported audio mime types
    private val supportedAudioTypes = listOf(
        "audio/wav",
        "audio/x-wav",
        "audio/mp3",
        "audio/mpeg",
        "audio/aac",
        "audio/m4a",
        "audio/ogg",
        "audio/flac",
        "audio/webm"
    )
    
    /**
     * Returns the array of supported mime types for the file picker
     */
    fun getSupportedMimeTypes(): Array<String> {
        // Each call builds a new array, so a caller may change it without touching the stored
        // list.
        return supportedAudioTypes.toTypedArray()
    }
    
    /**
     * Process the selected file URI and copy it to local storage
     */
    suspend fun processSelectedFile(uri: Uri) {
        // The whole import runs on the IO dispatcher, and the suspended caller resumes only after
        // success, an error report, or a caught exception.
        withContext(Dispatchers.IO) {
            var partialFile: File? = null
            try {
                Timber.d("Processing selected file URI: $uri (thread=${Thread.currentThread().name})")
                // Persist permission for this URI if possible
                try {
                    // The provider throws SecurityException when the grant it gave cannot be
                    // persisted; the catch below swallows it and the import goes on with the
                    // current read grant.
                    context.contentResolver.takePersistableUriPermission(
                        uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                } catch (_: SecurityException) {
                    // Not all providers support persistable permissions; proceed anyway
                }

                // Show interstitial ad on main thread before proceeding
                withContext(Dispatchers.Main) {
                    // Runs only when an ad manager was supplied, and then the context must be an
                    // Activity. The ad is requested before any bytes are copied.
                    adManager?.showAudioImportAd(context as Activity)
                }
                
                // Open the selected file
                val inputStream = context.contentResolver.openInputStream(uri)
                // A null stream ends the import. The return leaves the outer withContext block, so
                // nothing else runs.
                if (inputStream == null) {
                    Timber.e("Failed to open input stream for URI: $uri")
                    withContext(Dispatchers.Main) {
                        onError("Could not open selected audio file")
                    }
                    return@withContext
                }
                
                // Get file info from content resolver
                val cursor = context.contentResolver.query(uri, null, null, null, null)
                // This default is kept when the cursor is null, has no rows, lacks DISPLAY_NAME,
                // or gives a null or empty name.
                var fileName = "imported_audio.wav"
                var reportedFileSize = 0L
                
                cursor?.use {
                    if (it.moveToFirst()) {
                        val nameIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        val sizeIndex = it.getColumnIndex(OpenableColumns.SIZE)
                        
                        if (nameIndex != -1) {
                            // Keeping only the last path element turns "dir/song.mp3" into
                            // "song.mp3", so the temp file stays directly inside cacheDir.
                            val displayName = it.getString(nameIndex)?.let { name -> File(name).name }
                            if (!displayName.isNullOrEmpty()) {
                                fileName = displayName
                            }
                        }
                        
                        // Record the size reported by the ContentResolver, but do not fail on mismatches
                        if (sizeIndex != -1 && !it.isNull(sizeIndex)) {
                            // The reported size is only logged. Copying and validation use the
                            // bytes actually read, because providers may report a wrong size or
                            // none at all.
                            reportedFileSize = it.getLong(sizeIndex)
                        }
                    }
                }
                
                Timber.d("File info - Name: $fileName, Size from cursor: $reportedFileSize bytes")
                
                // Create a temporary file in the app's cache dir with an imported_ prefix
                val tempFile = File(context.cacheDir, "imported_${System.currentTimeMillis()}_$fileName")
                partialFile = tempFile
                
                Timber.d("Creating temp file: ${tempFile.absolutePath}")
                
                // Copy the file (resilient to mismatched ContentResolver sizes)
                var totalBytesCopied = 0L
                inputStream.use { input ->
                    FileOutputStream(tempFile).use { output ->
                        val buffer = ByteArray(8 * 1024)
                        var bytesRead: Int
                        
                        // read returns -1 at end of stream. A short final read writes only
                        // bytesRead bytes from the buffer, not the whole 8 KB.
                        while (input.read(buffer).also { bytesRead = it } != -1) {
                            output.write(buffer, 0, bytesRead)
                            totalBytesCopied += bytesRead
                        }
                        output.flush()
                    }
                }
                
                Timber.d("File copied successfully - Bytes written: $totalBytesCopied")
                Timber.d("Temp file exists: ${tempFile.exists()}, size: ${tempFile.length()} bytes")
                
                // CRITICAL: Validate the file actually exists and has content
                if (!tempFile.exists()) {
                    Timber.e("Temp file does not exist after copy")
                    withContext(Dispatchers.Main) {
                        onError("Failed to create temporary file. Please try again.")
                    }
                    return@withContext
                }
                
                // A zero-length result, such as a provider that opened but yielded no data, is
                // reported as an error rather than passed on.
                if (tempFile.length() == 0L) {
                    Timber.e("Temp file is empty after copy")
                    tempFile.delete()
                    withContext(Dispatchers.Main) {
                        onError("Audio file appears to be empty or corrupted. Please select a different file.")
                    }
                    return@withContext
                }
                
                val finalFileSize = tempFile.length()
                
                // Basic validation by size (500MB limit)
                val maxFileSizeMb = 500L * 1024 * 1024
                // The limit is 500 × 1024 × 1024 = 524,288,000 bytes. It is checked only after the
                // full copy, and the oversized file is then deleted.
                if (finalFileSize > maxFileSizeMb) {
                    tempFile.delete()
                    withContext(Dispatchers.Main) {
                        onError("Audio file is too large (max 500MB). Please select a smaller file.")
                    }
                    return@withContext
                }
                
                Timber.d("Audio file validation successful - Final size: ${finalFileSize / 1024}KB")
                // On success the callback receives the cache file and runs on the IO dispatcher.
                partialFile = null
                onAudioImported(tempFile)
                
            } catch (e: Exception) {
                // Catches failures from the query, the copy or the ad call. The user-facing text
                // shows e.message, which may be "null" when the exception carries no message.
                partialFile?.delete()
                Timber.e(e, "Error importing audio file")
                withContext(Dispatchers.Main) {
                    onError("Error importing audio file: ${e.message}")
                }
            }
        }
    }
}

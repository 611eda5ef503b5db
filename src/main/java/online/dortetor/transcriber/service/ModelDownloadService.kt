/*
 * Downloads a model file over HTTP into a local file, reporting progress as it goes, and records
 * each in-flight connection under its model name so other callers can cancel it. downloadModel
 * sends a GET, registers the connection, checks the status code and Content-Length, then streams
 * the body to disk in 8 KB chunks. Its finally block removes the registration on every exit path.
 * A caught exception or a cancelled coroutine deletes the partial file and yields a failed Result.
 * testDownloadUrl probes a URL with HEAD, and the remaining methods are pure estimation and
 * formatting helpers.
 */
package online.dortetor.transcriber.service

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import online.dortetor.transcriber.data.entity.ModelDownloadProgress
import online.dortetor.transcriber.data.entity.ModelDownloadStatus
import online.dortetor.transcriber.data.entity.WhisperModel
import timber.log.Timber

/**
 * Service for downloading Whisper models from remote sources
 */
class ModelDownloadService {
    
    /**
     * Maps a model name to its open connection, so there is at most one entry per name. A second
     * concurrent download under the same name overwrites the entry, and whichever finishes first
     * removes it for both.
     */
    private val activeDownloads = ConcurrentHashMap<String, HttpURLConnection>()
    
    companion object {
        private const val BUFFER_SIZE = 8192
        private const val CONNECT_TIMEOUT_MS = 30000
        private const val READ_TIMEOUT_MS = 60000
        // Minimum gap between progress callbacks, so a fast stream doesn't call back once per 8 KB
        // chunk.
        private const val PROGRESS_UPDATE_INTERVAL_MS = 500L
    }
    
    /**
     * Downloads a model from the remote URL to local storage
     */
    suspend fun downloadModel(
        model: WhisperModel,
        destinationFile: File,
        progressCallback: (ModelDownloadProgress) -> Unit
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // These are declared outside the try so the finally block can close whatever was opened
        // before a failure.
        var connection: HttpURLConnection? = null
        var inputStream: BufferedInputStream? = null
        var outputStream: FileOutputStream? = null
        
        try {
            // Ensure destination directory exists
            destinationFile.parentFile?.mkdirs()
            
            // Create URL and connection
            val url = URL(model.downloadUrl)
            connection = url.openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "GET"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                setRequestProperty("User-Agent", "VoxaNotes/1.0")
            }
            
            // Store connection for cancellation
            activeDownloads[model.name] = connection
            
            // Connect
            connection.connect()
            
            // Check response code
            val responseCode = connection.responseCode
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("Server returned HTTP $responseCode: ${connection.responseMessage}")
            }
            
            // Get content length
            val contentLength = connection.contentLengthLong
            // getContentLengthLong returns -1 when the header is missing, so unknown lengths are
            // rejected here.
            if (contentLength <= 0) {
                throw IOException("Invalid content length: $contentLength")
            }
            
            // Verify expected size (with 20% tolerance)
            val expectedSize = model.sizeBytes
            // For example, an expected size of 100 MB gives a 20 MB tolerance, so 80–120 MB passes
            // silently. A size outside that range is only logged and the download still proceeds.
            val tolerance = (expectedSize * 0.2).toLong()
            if (contentLength < expectedSize - tolerance || contentLength > expectedSize + tolerance) {
                // Integer division truncates, so 1,572,864 bytes is logged as 1MB.
                Timber.w("File size mismatch for ${model.name}: expected ~${expectedSize / 1024 / 1024}MB, got ${contentLength / 1024 / 1024}MB")
            }
            
            // Download with progress tracking
            inputStream = BufferedInputStream(connection.inputStream)
            outputStream = FileOutputStream(destinationFile)
            
            var bytesRead: Int
            var totalBytesRead = 0L
            // Starting at 0 makes the first chunk always trigger a callback, since the current
            // time is far past 500 ms after the epoch.
            var lastProgressUpdate = 0L
            val buffer = ByteArray(BUFFER_SIZE)
            
            // Each read is followed by a check of isActive, so coroutine cancellation stops the
            // loop after the current chunk is written.
            while (inputStream.read(buffer).also { bytesRead = it } != -1 && isActive) {
                outputStream.write(buffer, 0, bytesRead)
                totalBytesRead += bytesRead
                
                // Update progress periodically
                val currentTime = System.currentTimeMillis()
                // The equality check forces a final callback at exactly 1.0. For example, 250 of
                // 1000 bytes reports progress 0.25, and the last chunk reports 1.0 even if it
                // arrives within 500 ms of the previous update.
                if (currentTime - lastProgressUpdate > PROGRESS_UPDATE_INTERVAL_MS || totalBytesRead == contentLength) {
                    val progress = ModelDownloadProgress(
                        modelName = model.name,
                        status = ModelDownloadStatus.DOWNLOADING,
                        progress = totalBytesRead.toFloat() / contentLength.toFloat(),
                        downloadedBytes = totalBytesRead,
                        totalBytes = contentLength
                    )
                    progressCallback(progress)
                    lastProgressUpdate = currentTime
                }
            }
            
            // A cancelled coroutine returns a failure directly instead of throwing, so the catch
            // block's error log is skipped. The finally block still runs.
            if (!isActive) {
                // Coroutine was cancelled
                destinationFile.delete()
                return@withContext Result.failure(IOException("Download cancelled"))
            }
            
            // Verify download completed fully
            if (totalBytesRead != contentLength) {
                destinationFile.delete()
                throw IOException("Incomplete download: $totalBytesRead of $contentLength bytes")
            }
            
            // The stream is closed here on success. The finally block calls close again inside its
            // own try.
            outputStream.flush()
            outputStream.close()
            Timber.d("Successfully downloaded model: ${model.name} (${totalBytesRead / 1024 / 1024}MB)")
            
            Result.success(Unit)
            
        } catch (e: Exception) {
            // Clean up partial file
            if (destinationFile.exists()) {
                destinationFile.delete()
            }
            
            Timber.e(e, "Error downloading model: ${model.name}")
            Result.failure(e)
            
        } finally {
            // Clean up resources, ignoring cleanup errors
            activeDownloads.remove(model.name)
            
            // Each close runs in its own try, so a failure closing one resource still lets the
            // others close.
            try {
                inputStream?.close()
            } catch (e: Exception) {
            }
            try {
                outputStream?.close()
            } catch (e: Exception) {
            }
            try {
                connection?.disconnect()
            } catch (e: Exception) {
            }
        }
    }
    
    /**
     * Cancels an active download
     */
    fun cancelDownload(modelName: String) {
        // An unknown or already finished model name does nothing. The entry is removed even if
        // disconnect throws.
        activeDownloads[modelName]?.let { connection ->
            try {
                connection.disconnect()
                Timber.d("Cancelled download for model: $modelName")
            } catch (e: Exception) {
                Timber.w(e, "Error cancelling download for model: $modelName")
            }
            activeDownloads.remove(modelName)
        }
    }
    
    /**
     * Cancels all active downloads
     */
    fun cancelAllDownloads() {
        // The keys are copied first because cancelDownload removes entries from the map during the
        // loop.
        val modelNames = activeDownloads.keys.toList()
        modelNames.forEach { cancelDownload(it) }
    }
    
    /**
     * Gets list of currently active downloads
     */
    fun getActiveDownloads(): List<String> = activeDownloads.keys.toList()
    
    /**
     * Checks if a download is currently active for a model
     */
    fun isDownloadActive(modelName: String): Boolean = activeDownloads.containsKey(modelName)
    
    /**
     * Tests connectivity to a model download URL
     */
    suspend fun testDownloadUrl(url: String): Result<Long> = withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null
        
        try {
            val urlObj = URL(url)
            connection = urlObj.openConnection() as HttpURLConnection
            connection.apply {
                // Only headers are fetched, so the length comes from Content-Length. A missing
                // header yields failure.
                requestMethod = "HEAD" // Just get headers, don't download content
                // These timeouts are shorter than the download's 30 s and 60 s, since only headers
                // are expected.
                connectTimeout = 15000
                readTimeout = 15000
                setRequestProperty("User-Agent", "VoxaNotes/1.0")
            }
            
            connection.connect()
            
            val responseCode = connection.responseCode
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return@withContext Result.failure(IOException("Server returned HTTP $responseCode"))
            }
            
            val contentLength = connection.contentLengthLong
            // On success the value is the advertised size in bytes, which callers can compare with
            // a model's expected size.
            if (contentLength > 0) {
                Result.success(contentLength)
            } else {
                Result.failure(IOException("Invalid or missing content length"))
            }
            
        } catch (e: Exception) {
            Timber.w(e, "Error testing download URL: $url")
            Result.failure(e)
        } finally {
            try {
                connection?.disconnect()
            } catch (ignored: Exception) {
            }
        }
    }
    
    /**
     * Estimates download time based on file size and speed
     */
    fun estimateDownloadTime(fileSizeBytes: Long, averageSpeedBytesPerSecond: Long = 1024 * 1024): Long {
        // Integer division truncates. For example, 1,500,000 bytes at the default 1,048,576 B/s
        // gives 1 second. A zero or negative speed returns 0 instead of dividing by zero.
        return if (averageSpeedBytesPerSecond > 0) {
            fileSizeBytes / averageSpeedBytesPerSecond
        } else {
            0L
        }
    }
    
    /**
     * Formats download speed for display
     */
    fun formatDownloadSpeed(bytesPerSecond: Long): String {
        return when {
            // The thresholds use 1024-based units. For example, 1,572,864 gives "1.5 MB/s", 2048
            // gives "2.0 KB/s" and 1023 gives "1023 B/s".
            bytesPerSecond >= 1024 * 1024 -> "%.1f MB/s".format(bytesPerSecond / (1024.0 * 1024.0))
            bytesPerSecond >= 1024 -> "%.1f KB/s".format(bytesPerSecond / 1024.0)
            else -> "$bytesPerSecond B/s"
        }
    }
    
    /**
     * Formats file size for display
     */
    fun formatFileSize(bytes: Long): String {
        return when {
            // 1024 * 1024 * 1024 still fits in an Int. For example, 1,610,612,736 bytes formats as
            // "1.5 GB".
            bytes >= 1024 * 1024 * 1024 -> "%.1f GB".format(bytes / (1024.0 * 1024.0 * 1024.0))
            bytes >= 1024 * 1024 -> "%.1f MB".format(bytes / (1024.0 * 1024.0))
            bytes >= 1024 -> "%.1f KB".format(bytes / 1024.0)
            else -> "$bytes B"
        }
    }
}

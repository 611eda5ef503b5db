/*
 * Manages audio and transcription files in app-private storage. Recordings start as empty
 * WAV-named files in a cache subfolder and can be copied into the files folder, where the copy is
 * accepted only if its MD5 matches the source. Transcriptions are written as text with a short
 * header into their own folder. Every public method is a suspend function that runs on
 * Dispatchers.IO. Removals in the cache subfolder go through secureDelete, which overwrites
 * content in three passes before deleting, and the age cleanup, clear-all and size-limit routines
 * all use it.
 */
package online.dortetor.transcriber.storage

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random

/**
 * File manager for secure audio file handling
 */
class FileManager(private val context: Context) {
    
    /**
     * Folder names are relative to the app's cache or files directory, and the numbers are
     * defaults for the cleanup routines; 24 * 60 * 60 * 1000 gives 86,400,000 ms.
     */
    companion object {
        private const val AUDIO_DIR = "audio_temp"
        private const val AUDIO_PERMANENT_DIR = "audio_recordings"
        private const val TRANSCRIPTIONS_DIR = "transcriptions"
        private const val MAX_CACHE_SIZE_MB = 50L // Maximum cache size in MB
        private const val MAX_FILE_AGE_MS = 24 * 60 * 60 * 1000L // 24 hours
    }
    
    /**
     * Each access builds a new File and creates the folder if it is absent, so a folder removed
     * between calls is recreated on the next access.
     */
    private val audioPermanentDir: File
        get() = File(context.filesDir, AUDIO_PERMANENT_DIR).apply {
            if (!exists()) mkdirs()
        }
    
    /**
     * This folder lives under cacheDir, unlike the other two, and is the only one the cleanup and
     * size-limit methods below prune.
     */
    private val audioTempDir: File
        get() = File(context.cacheDir, AUDIO_DIR).apply {
            if (!exists()) mkdirs()
        }
    
    private val transcriptionsDir: File
        get() = File(context.filesDir, TRANSCRIPTIONS_DIR).apply {
            if (!exists()) mkdirs()
        }
    
    /**
     * Create temporary audio file
     */
    suspend fun createTempAudioFile(prefix: String = "audio_"): File = withContext(Dispatchers.IO) {
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val fileName = "${prefix}$timestamp.wav"
        val tempFile = File(audioTempDir, fileName)
        
        // Ensure file doesn't exist
        if (tempFile.exists()) {
            tempFile.delete()
        }
        
        tempFile.createNewFile()
        Timber.d("Created temporary audio file: ${tempFile.absolutePath}")
        tempFile
    }
    
    /**
     * Save permanent audio file from temp file
     */
    suspend fun savePermanentAudioFile(tempFile: File): File = withContext(Dispatchers.IO) {
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val fileName = "recording_$timestamp.wav"
        val permanentFile = File(audioPermanentDir, fileName)
        
        // The temp file is left in place after the copy; the caller must remove it, for example
        // through secureDelete.
        tempFile.inputStream().use { input ->
            FileOutputStream(permanentFile).use { output ->
                input.copyTo(output)
            }
        }
        
        // Verify copy integrity
        val originalChecksum = getFileChecksum(tempFile)
        // Both files are re-read in full after the copy. On a mismatch the copy is deleted and a
        // SecurityException is thrown, so callers get either a verified file or an exception.
        val copyChecksum = getFileChecksum(permanentFile)
        
        if (originalChecksum != copyChecksum) {
            permanentFile.delete()
            throw SecurityException("File integrity check failed during permanent save")
        }
        
        Timber.d("Saved permanent audio file: ${permanentFile.absolutePath}")
        permanentFile
    }
    
    /**
     * Save transcription text to file
     */
    suspend fun saveTranscription(
        transcription: String, 
        audioFileName: String? = null
    ): File = withContext(Dispatchers.IO) {
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val fileName = "transcription_$timestamp.txt"
        val transcriptionFile = File(transcriptionsDir, fileName)
        
        // The layout is a creation line using Date's default toString, then an audio file line
        // only when a name is given, then a "---" separator, then the text itself.
        val content = buildString {
            appendLine("Transcription created: ${Date()}")
            if (audioFileName != null) {
                appendLine("Audio file: $audioFileName")
            }
            appendLine("---")
            appendLine(transcription)
        }
        
        // writeText uses UTF-8 and replaces any file that already has the same per-second name.
        transcriptionFile.writeText(content)
        Timber.d("Saved transcription: ${transcriptionFile.absolutePath}")
        transcriptionFile
    }
    
    /**
     * Secure file deletion with multiple passes
     */
    suspend fun secureDelete(file: File): Boolean = withContext(Dispatchers.IO) {
        try {
            // A missing file counts as success, so repeated calls on the same file return true.
            if (!file.exists()) return@withContext true
            
            val fileLength = file.length()
            
            // Overwrite file multiple times for security
            if (fileLength > 0) {
                RandomAccessFile(file, "rw").use { output ->
                    val random = Random()
                    // The buffer is capped at the file length, so a small file takes one write per
                    // pass. A 20,000-byte file is written as 8192, 8192 and 3616 bytes in each
                    // pass.
                    val buffer = ByteArray(8192.coerceAtMost(fileLength.toInt()))
                    
                    // Pass 0 writes zeros, pass 1 writes 0xFF bytes and pass 2 writes random
                    // bytes. Each pass restarts at offset 0 and covers exactly the original
                    // length.
                    repeat(3) { pass ->
                        output.seek(0)
                        var remaining = fileLength
                        while (remaining > 0) {
                            val toWrite = minOf(buffer.size.toLong(), remaining).toInt()
                            
                            // Different patterns for different passes
                            when (pass) {
                                0 -> buffer.fill(0) // Zeros
                                1 -> buffer.fill(0xFF.toByte()) // Ones
                                2 -> random.nextBytes(buffer) // Random data
                            }
                            
                            output.write(buffer, 0, toWrite)
                            remaining -= toWrite
                        }
                        // Syncing after each pass pushes that pattern to the storage device before
                        // the next overwrite begins.
                        output.fd.sync()
                    }
                }
            }
            
            // Delete the file
            val deleted = file.delete()
            if (deleted) {
                Timber.d("Securely deleted file: ${file.absolutePath}")
            } else {
                Timber.w("Failed to delete file after overwrite: ${file.absolutePath}")
            }
            deleted
            
        } catch (e: Exception) {
            Timber.e(e, "Error during secure delete of ${file.absolutePath}")
            // If any exception occurs during the overwrite, a plain delete still runs and its
            // result becomes the return value.
            file.delete() // Try simple delete as fallback
        }
    }
    
    // Does nothing; each pass keeps writing to the same open stream
    private fun File.seek(position: Long) {
    }
    
    /**
     * Get file checksum for integrity verification
     */
    suspend fun getFileChecksum(file: File): String = withContext(Dispatchers.IO) {
        // The file is read in 8 KB chunks, so memory use does not grow with file size. The 16-byte
        // digest becomes a 32-character lowercase hex string, and the methods here use it only for
        // equality checks.
        val digest = MessageDigest.getInstance("MD5")
        
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            var bytesRead: Int
            while (input.read(buffer).also { bytesRead = it } != -1) {
                digest.update(buffer, 0, bytesRead)
            }
        }
        
        digest.digest().joinToString("") { "%02x".format(it) }
    }
    
    /**
     * Copy file to secure location with integrity check
     */
    suspend fun copyToSecureLocation(sourceFile: File): File = withContext(Dispatchers.IO) {
        // The copy lands in the temp cache folder with a "secure_" prefix, so the age cleanup,
        // clear-all and size limit can later remove it.
        val secureFile = createTempAudioFile("secure_")
        
        sourceFile.inputStream().use { input ->
            FileOutputStream(secureFile).use { output ->
                input.copyTo(output)
            }
        }
        
        // Verify integrity
        val sourceChecksum = getFileChecksum(sourceFile)
        // This follows the same verify-or-throw rule as savePermanentAudioFile.
        val secureChecksum = getFileChecksum(secureFile)
        
        if (sourceChecksum != secureChecksum) {
            secureFile.delete()
            throw SecurityException("File integrity check failed during copy")
        }
        
        Timber.d("Copied file securely: ${secureFile.absolutePath}")
        secureFile
    }
    
    /**
     * Clean up old temporary files
     */
    suspend fun cleanupTempFiles(maxAgeMs: Long = MAX_FILE_AGE_MS): Int = withContext(Dispatchers.IO) {
        val currentTime = System.currentTimeMillis()
        var deletedCount = 0
        
        // If the folder cannot be listed, listFiles returns null, so nothing is deleted and 0 is
        // returned. Age is measured from lastModified, and only files older than maxAgeMs that
        // secureDelete removes are counted.
        audioTempDir.listFiles()?.forEach { file ->
            if (file.isFile && currentTime - file.lastModified() > maxAgeMs) {
                if (secureDelete(file)) {
                    deletedCount++
                    Timber.d("Cleaned up old temp file: ${file.name}")
                }
            }
        }
        
        Timber.d("Cleaned up $deletedCount temporary files")
        deletedCount
    }
    
    /**
     * Clear all temporary audio files
     */
    suspend fun clearAllTempFiles(): Int = withContext(Dispatchers.IO) {
        var deletedCount = 0
        
        // Only files that secureDelete reports as removed are counted.
        getTempFiles().forEach { file ->
            if (secureDelete(file)) {
                deletedCount++
            }
        }
        
        Timber.d("Cleared all temporary files: $deletedCount deleted")
        deletedCount
    }
    
    /**
     * Get total size of temporary files
     */
    suspend fun getCacheSize(): Long = withContext(Dispatchers.IO) {
        // Subfolders are ignored, and a folder that cannot be listed reports 0.
        audioTempDir.listFiles()?.filter { it.isFile }?.sumOf { it.length() } ?: 0L
    }
    
    /**
     * Enforce cache size limit by removing oldest files
     */
    suspend fun enforeCacheSizeLimit(maxSizeMB: Long = MAX_CACHE_SIZE_MB): Long = withContext(Dispatchers.IO) {
        // For example, with the default 50 MB limit (52,428,800 bytes) and files of 30, 20 and 10
        // MB, oldest first, the 60 MB total exceeds the limit. Deleting the 30 MB file leaves 30
        // MB, so the loop stops and returns 31,457,280.
        val maxSizeBytes = maxSizeMB * 1024 * 1024
        
        val files = audioTempDir.listFiles()?.filter { it.isFile } ?: emptyList()
        var currentSize = files.sumOf { it.length() }
        
        if (currentSize <= maxSizeBytes) return@withContext 0L
        
        // Sort files by last modified time (oldest first)
        val sortedFiles = files.sortedBy { it.lastModified() }
        var deletedSize = 0L
        
        for (file in sortedFiles) {
            if (currentSize <= maxSizeBytes) break
            
            val fileSize = file.length()
            // If a delete fails, the running size stays unchanged and the loop moves on to the
            // next oldest file.
            if (secureDelete(file)) {
                currentSize -= fileSize
                deletedSize += fileSize
                Timber.d("Deleted file to free space: ${file.name}")
            }
        }
        
        // The division is integer division, so amounts under 1 MB are logged as 0MB.
        Timber.d("Freed ${deletedSize / 1024 / 1024}MB of cache space")
        deletedSize
    }
    
    /**
     * Get list of all temporary files
     */
    suspend fun getTempFiles(): List<File> = withContext(Dispatchers.IO) {
        audioTempDir.listFiles()?.filter { it.isFile }?.toList() ?: emptyList()
    }
    
    /**
     * Get saved transcription files, newest first
     */
    suspend fun getTranscriptionFiles(): List<File> = withContext(Dispatchers.IO) {
        // If the folder cannot be listed, an empty list is returned.
        transcriptionsDir.listFiles()?.filter { it.isFile }?.sortedByDescending { it.lastModified() } ?: emptyList()
    }
}

/*
 * Checks whether a Whisper model file on disk can be used, and computes file checksums. The full
 * check in validateModelFile runs a chain of tests that get steadily more costly: existence,
 * non-empty, a minimum size by model name, a four-byte header, a version word, and finally a trial
 * load through the shared WhisperContext. The first test that fails decides the Invalid message.
 * validateModelSize and quickValidateModelFile are lighter checks that stand alone, and
 * calculateFileChecksum is separate again, called by none of them.
 */
package online.dortetor.transcriber.util

import android.content.Context
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import online.dortetor.transcriber.data.entity.ModelValidationResult
import online.dortetor.transcriber.data.entity.WhisperModel
import online.dortetor.transcriber.whisper.WhisperContext
import timber.log.Timber

object ModelValidator {
    
    // Minimum expected file sizes for different model types
    private const val MIN_TINY_SIZE = 25 * 1024 * 1024L     // 25MB
    private const val MIN_BASE_SIZE = 50 * 1024 * 1024L     // 50MB  
    private const val MIN_DISTIL_SMALL_SIZE = 80 * 1024 * 1024L // 80MB
    
    // Expected magic bytes for Whisper model files (GGML format)
    private val GGML_MAGIC_BYTES = byteArrayOf(0x6C, 0x6D, 0x67, 0x67) // "ggml" as a little-endian 32-bit word
    
    /**
     * Any exception thrown along the way becomes Invalid with the exception's message, so callers
     * always get a result rather than a throw.
     */
    suspend fun validateModelFile(
        context: Context,
        model: WhisperModel, 
        filePath: String
    ): ModelValidationResult {
        try {
            val file = File(filePath)
            
            // Check if file exists
            if (!file.exists()) {
                return ModelValidationResult.Invalid("Model file does not exist: $filePath")
            }
            
            // Check if file is empty
            if (file.length() == 0L) {
                return ModelValidationResult.Invalid("Model file is empty")
            }
            
            // Check minimum size for model type
            val minSize = when (model.name) {
                "tiny" -> MIN_TINY_SIZE
                "base" -> MIN_BASE_SIZE
                "distil-small" -> MIN_DISTIL_SMALL_SIZE
                else -> 0L // No minimum for unknown models
            }
            
            // Unknown model names get a minimum of 0, so for them this test adds nothing beyond
            // the empty check. The message uses integer division, so a tiny model of 26,214,399
            // bytes reads "too small: 24MB, expected at least 25MB".
            if (file.length() < minSize) {
                return ModelValidationResult.Invalid(
                    "Model file too small: ${file.length() / (1024 * 1024)}MB, expected at least ${minSize / (1024 * 1024)}MB"
                )
            }
            
            // Check file headers for Whisper model format
            if (!hasValidMagicBytes(file)) {
                return ModelValidationResult.Invalid("Invalid model file format - missing GGML magic bytes")
            }
            
            // Basic structural validation
            if (!hasValidStructure(file)) {
                return ModelValidationResult.Invalid("Invalid model file structure")
            }
            
            // Test loading the model
            if (!testModelLoading(context, filePath)) {
                return ModelValidationResult.Invalid("Model file cannot be loaded by Whisper engine")
            }
            
            Timber.d("Model validation successful: ${model.name} at $filePath")
            return ModelValidationResult.Valid
            
        } catch (e: Exception) {
            Timber.e(e, "Error validating model file: $filePath")
            return ModelValidationResult.Invalid("Validation error: ${e.message}")
        }
    }
    
    private fun hasValidMagicBytes(file: File): Boolean {
        return try {
            // use closes the file on every path, including the early return false and any
            // exception.
            RandomAccessFile(file, "r").use { raf ->
                val header = ByteArray(GGML_MAGIC_BYTES.size)
                // Because use is inline, this return leaves hasValidMagicBytes itself, not just
                // the lambda.
                if (raf.length() < header.size) return false
                
                // Reads exactly the first four bytes, starting at offset 0, and compares them
                // element by element on the next line.
                raf.readFully(header)
                header.contentEquals(GGML_MAGIC_BYTES)
            }
        } catch (e: Exception) {
            Timber.w(e, "Error checking magic bytes for: ${file.absolutePath}")
            false
        }
    }
    
    private fun hasValidStructure(file: File): Boolean {
        return try {
            // Files under 1024 bytes are rejected before any read.
            RandomAccessFile(file, "r").use { raf ->
                // Skip magic bytes and read version
                if (raf.length() < 1024) return false // File too small for structure
                
                raf.seek(4) // Skip magic bytes
                // RandomAccessFile.readInt reads bytes 4 to 7 as one big-endian int, and the check
                // accepts only values from 0 to 10.
                val version = raf.readInt()
                
                // Accept reasonable version ranges
                version >= 0 && version <= 10
            }
        } catch (e: Exception) {
            Timber.w(e, "Error checking structure for: ${file.absolutePath}")
            false
        }
    }
    
    private fun testModelLoading(context: Context, filePath: String): Boolean {
        return try {
            // The same singleton engine serves the app and this test load.
            val whisperContext = WhisperContext.getInstance()
            val modelName = File(filePath).name
            
            // Try to initialize the model
            val success = whisperContext.initWhisper(context, modelName)
            // release runs only after a successful init, so a failed init leaves nothing for this
            // method to release.
            if (success) {
                // Clean up by releasing
                whisperContext.release()
            }
            success
        } catch (e: Exception) {
            Timber.w(e, "Error testing model loading: $filePath")
            false
        }
    }
    
    /**
     * Streams the file in 8 KB chunks into SHA-256, so memory use does not grow with file size.
     * Any I/O error gives null.
     */
    suspend fun calculateFileChecksum(file: File): String? {
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(8192)
                var bytesRead: Int
                // The assignment inside also stores the byte count, and -1 marks end of stream.
                // Only bytesRead bytes are fed, so a short last chunk adds no stale buffer data.
                while (input.read(buffer).also { bytesRead = it } != -1) {
                    digest.update(buffer, 0, bytesRead)
                }
            }
            // For a Byte, "%02x" prints the unsigned value with two digits, so -1 becomes "ff" and
            // the result is 64 lowercase hex characters.
            digest.digest().joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            Timber.e(e, "Error calculating checksum for: ${file.absolutePath}")
            null
        }
    }
    
    /**
     * Not wrapped in try, so an error from File.length or the model surfaces to the caller.
     */
    fun validateModelSize(model: WhisperModel, filePath: String): ModelValidationResult {
        val file = File(filePath)
        
        if (!file.exists()) {
            return ModelValidationResult.Invalid("File does not exist")
        }
        
        val actualSize = file.length()
        val expectedSize = model.sizeBytes
        
        // Allow 10% variance in file size
        val sizeVariance = (expectedSize * 0.1).toLong()
        // With sizeBytes of 100,000,000 the variance is 10,000,000, so any size from 90,000,000 to
        // 110,000,000 bytes passes.
        val minSize = expectedSize - sizeVariance
        val maxSize = expectedSize + sizeVariance
        
        // The range is inclusive at both ends.
        return if (actualSize in minSize..maxSize) {
            ModelValidationResult.Valid
        } else {
            ModelValidationResult.Invalid(
                "Size mismatch: ${actualSize / (1024 * 1024)}MB (expected ~${expectedSize / (1024 * 1024)}MB)"
            )
        }
    }
    
    /**
     * Checks only that the file exists and is not empty. It needs no Context because it never
     * loads the model.
     */
    suspend fun quickValidateModelFile(
        model: WhisperModel,
        filePath: String
    ): ModelValidationResult {
        return try {
            val file = File(filePath)
            
            if (!file.exists()) {
                return ModelValidationResult.Invalid("File does not exist")
            }
            
            if (file.length() == 0L) {
                return ModelValidationResult.Invalid("File is empty")
            }
            
            ModelValidationResult.Valid
            
        } catch (e: Exception) {
            Timber.e(e, "Error in quick validation: $filePath")
            ModelValidationResult.Invalid("Quick validation error: ${e.message}")
        }
    }
}

/*
 * Carries a file-validation outcome: either the file's name, size and MIME type, or the reason it
 * was rejected.
 */
package online.dortetor.transcriber.video

/**
 * Result of video file validation
 */
sealed class ValidationResult {
    data class Valid(
        val fileName: String,
        val fileSize: Long,
        val mimeType: String
    ) : ValidationResult()
    
    data class Invalid(val reason: String) : ValidationResult()
}

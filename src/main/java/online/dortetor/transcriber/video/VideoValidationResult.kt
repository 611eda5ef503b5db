/*
 * Outcome of validateVideoFileSize: Valid carries size and estimates, Warning accepts a large file
 * with a message, and Invalid rejects one with a reason.
 */
package online.dortetor.transcriber.video

/**
 * Validation result for video files.
 */
sealed class VideoValidationResult {
    data class Valid(
        val fileSizeBytes: Long,
        val estimatedDurationMs: Long,
        val estimatedProcessingTime: Long
    ) : VideoValidationResult()
    
    data class Warning(
        val message: String,
        val estimatedProcessingTime: Long
    ) : VideoValidationResult()
    
    data class Invalid(val reason: String) : VideoValidationResult()
}

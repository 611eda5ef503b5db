/*
 * Turns a video's byte size into rough time estimates, a processing strategy, a per-stage progress
 * plan and a size verdict, and maps processing failures to user-facing error states. The private
 * estimateProcessingTime underlies every processing estimate: the stage plan splits its total, the
 * strategy compares it with TARGET_PROCESSING_TIME_MS, and the size check attaches it to Valid and
 * Warning results. The class keeps no mutable state, so the public methods can be called in any
 * order. Error mapping is separate and only reads the Throwable, name and size it is given.
 */
package online.dortetor.transcriber.video

import android.content.Context
import java.io.File
import java.io.FileNotFoundException
import online.dortetor.transcriber.ui.import_.ImportFileLimits
import online.dortetor.transcriber.video.model.VideoProcessingStage

/**
 * Utility class for optimizing video processing performance and strategies.
 * Provides insights on processing time estimation and optimization techniques.
 */
class VideoProcessingOptimizer(private val context: Context) {
    
    /**
     * MAX_PROCESSING_TIME_MS caps every processing estimate, TARGET_PROCESSING_TIME_MS divides the
     * two strategies, and MAX_FILE_SIZE_BYTES is 2 GiB (2,147,483,648 bytes), the hard limit in
     * validateVideoFileSize.
     */
    companion object {
        // Processing time estimates based on file size and characteristics
        private const val BYTES_PER_SECOND_ESTIMATE = 2L * 1024 * 1024 // 2MB per second processing estimate
        const val MAX_PROCESSING_TIME_MS = 30000L
        const val TARGET_PROCESSING_TIME_MS = 10000L
        const val MAX_FILE_SIZE_BYTES = 2L * 1024 * 1024 * 1024
    }
    
    /**
     * Estimates processing time based on file size.
     */
    private fun estimateProcessingTime(fileSizeBytes: Long): Long {
        val baseTime = 5000L // Base 5 seconds
        // The integer division runs before the float conversion, so size counts only in whole 10
        // MiB steps: 25 MiB gives 2 steps and 5000 + 4000 = 9000 ms, anything under 10 MiB gives
        // 5000 ms, and from 130 MiB (13 steps, 31000 ms) the result is held at 30000 ms.
        val additionalTime = (fileSizeBytes / (10 * 1024 * 1024)).toFloat() * 2000L // 2 seconds per 10MB
        return (baseTime + additionalTime).toLong().coerceAtMost(MAX_PROCESSING_TIME_MS)
    }
    
    /**
     * Estimates video duration based on file size (rough estimate).
     */
    private fun estimateVideoDuration(fileSizeBytes: Long): Long {
        // Very rough estimate: assume 2MB per second for typical video
        return (fileSizeBytes / BYTES_PER_SECOND_ESTIMATE) * 1000
    }
    
    /**
     * Maps a video processing failure to a user-facing error state.
     */
    fun createVideoImportErrorState(
        error: Throwable,
        fileName: String,
        fileSize: Long
    ): VideoImportErrorState {
        // The first matching branch wins. Matching uses the message text, case-insensitively;
        // only the out-of-memory and file-not-found branches also check the Throwable type, so
        // otherwise a null message falls through to else.
        return when {
            error.message?.contains("No audio track", ignoreCase = true) == true -> {
                VideoImportErrorState(
                    errorType = VideoErrorType.NO_AUDIO_TRACK,
                    userMessage = "The selected video file doesn't contain an audio track that can be transcribed.",
                    actionableGuidance = listOf(
                        "Try selecting a different video file",
                        "Ensure the video has audio content",
                        "Check if the video file is corrupted"
                    ),
                    technicalDetails = "MediaExtractor could not find audio tracks in video file: $fileName"
                )
            }
            error.message?.contains("Unsupported", ignoreCase = true) == true -> {
                VideoImportErrorState(
                    errorType = VideoErrorType.UNSUPPORTED_FORMAT,
                    userMessage = "This video format is not supported for transcription.",
                    actionableGuidance = listOf(
                        "Try converting the video to MP4, MOV, or AVI format",
                        "Use a video converter app to change the format",
                        "Check if the file is corrupted"
                    ),
                    technicalDetails = "Unsupported video codec or container format: $fileName"
                )
            }
            // An OutOfMemoryError matches by type even with no message; the size in
            // technicalDetails is whole MiB by integer division, so 52,428,800 bytes shows as 50MB
            // and anything under 1 MiB as 0MB.
            error is OutOfMemoryError || error.message?.contains("OutOfMemory", ignoreCase = true) == true -> {
                VideoImportErrorState(
                    errorType = VideoErrorType.OUT_OF_MEMORY,
                    userMessage = "The video file is too large to process on this device.",
                    actionableGuidance = listOf(
                        "Try using a smaller video file (under 100MB)",
                        "Close other apps to free up memory", 
                        "Restart the app and try again"
                    ),
                    technicalDetails = "Insufficient memory for processing ${fileSize / (1024 * 1024)}MB video file"
                )
            }
            // Reached only when no earlier message check matched, so a FileNotFoundException whose
            // message contains "unsupported" in any case is reported as UNSUPPORTED_FORMAT
            // instead.
            error is FileNotFoundException || error.message?.contains("FileNotFoundException", ignoreCase = true) == true -> {
                VideoImportErrorState(
                    errorType = VideoErrorType.FILE_NOT_FOUND,
                    userMessage = "The video file could not be found or accessed.",
                    actionableGuidance = listOf(
                        "Ensure the file still exists in its original location",
                        "Check if you have permission to access the file",
                        "Try selecting the file again"
                    ),
                    technicalDetails = "File access error for: $fileName"
                )
            }
            // Matches "timeout" anywhere in the message regardless of case, with no type check.
            error.message?.contains("timeout", ignoreCase = true) == true -> {
                VideoImportErrorState(
                    errorType = VideoErrorType.PROCESSING_TIMEOUT,
                    userMessage = "Video processing took too long and was cancelled.",
                    actionableGuidance = listOf(
                        "Try using a shorter video file",
                        "Ensure your device has sufficient battery",
                        "Close other apps that might be using system resources"
                    ),
                    technicalDetails = "Processing timeout for video file: $fileName (${fileSize / (1024 * 1024)}MB)"
                )
            }
            else -> {
                // A null message appears as the text null inside technicalDetails.
                VideoImportErrorState(
                    errorType = VideoErrorType.UNKNOWN_ERROR,
                    userMessage = "An unexpected error occurred while processing the video.",
                    actionableGuidance = listOf(
                        "Try selecting the video file again",
                        "Restart the app and try once more",
                        "Contact support if the problem persists"
                    ),
                    technicalDetails = "Unknown error: ${error.message} for file: $fileName"
                )
            }
        }
    }
    
    /**
     * Creates the processing stages with their estimated durations and progress weights.
     */
    fun createVideoProcessingStages(fileSize: Long): List<ProcessingStageInfo> {
        // Each stage's duration is a share of this one total, truncated to whole milliseconds; for
        // a file under 10 MiB the total is 5000 ms, giving 250, 3000, 1250 and 500 ms.
        val totalTime = estimateProcessingTime(fileSize)
        
        // The duration shares add up to 100% and the progress weights to 1.0, but the two differ
        // per stage, so a stage's progress weight is not proportional to its expected time.
        return listOf(
            ProcessingStageInfo(
                stage = VideoProcessingStage.VALIDATION,
                description = "Validating video file...",
                estimatedDurationMs = (totalTime * 0.05).toLong(), // 5%
                progressWeight = 0.10f
            ),
            ProcessingStageInfo(
                stage = VideoProcessingStage.AUDIO_EXTRACTION, 
                description = "Extracting audio from video...",
                estimatedDurationMs = (totalTime * 0.60).toLong(), // 60%
                progressWeight = 0.70f
            ),
            ProcessingStageInfo(
                stage = VideoProcessingStage.AUDIO_CONVERSION,
                description = "Converting audio for transcription...",
                estimatedDurationMs = (totalTime * 0.25).toLong(), // 25%
                progressWeight = 0.15f
            ),
            ProcessingStageInfo(
                stage = VideoProcessingStage.COMPLETED,
                description = "Preparing for transcription...",
                estimatedDurationMs = (totalTime * 0.10).toLong(), // 10%
                progressWeight = 0.05f
            )
        )
    }
    
    /**
     * Picks a processing strategy based on the estimated processing time.
     */
    fun optimizeProcessingStrategy(
        fileSize: Long,
        videoDuration: Long?
    ): VideoProcessingStrategy {
        val estimatedTime = estimateProcessingTime(fileSize)
        
        return when {
            // With a 5000 ms base and 2000 ms per whole 10 MiB, the estimate stays at or below
            // 10000 ms only up to 2 steps, so files under 30 MiB get STANDARD_PROCESSING and files
            // of 30 MiB (11000 ms) and up get OPTIMIZED_PROCESSING.
            estimatedTime <= TARGET_PROCESSING_TIME_MS -> {
                VideoProcessingStrategy.STANDARD_PROCESSING
            }
            else -> {
                VideoProcessingStrategy.OPTIMIZED_PROCESSING
            }
        }
    }
    
    /**
     * Validates if video file can be processed based on its size.
     */
    fun validateVideoFileSize(file: File): VideoValidationResult {
        // File.length() returns 0 for a file that does not exist, so a missing file is reported by
        // the first branch as empty or corrupted.
        val fileSize = file.length()
        
        // The hard limit must be tested before the 80% warning, since every file above 2 GiB is
        // also above 80% of it.
        return when {
            fileSize == 0L -> {
                VideoValidationResult.Invalid("Video file appears to be empty or corrupted")
            }
            fileSize > MAX_FILE_SIZE_BYTES -> {
                val sizeMB = fileSize / (1024 * 1024)
                val limitMB = ImportFileLimits.maxVideoSizeLabelMb()
                // sizeMB is whole MiB by integer division; the limit shown comes from
                // ImportFileLimits, not from MAX_FILE_SIZE_BYTES.
                VideoValidationResult.Invalid("Video file is too large (${sizeMB}MB). Maximum supported size is ${limitMB}MB.")
            }
            // Warn above 80% of the maximum size
            fileSize > MAX_FILE_SIZE_BYTES * 0.8 -> {
                // The 80% bound is the Double 1,717,986,918.4 bytes (about 1638 MiB); files
                // between it and 2 GiB are accepted as a Warning, and their processing estimate is
                // already at the 30000 ms cap.
                val sizeMB = fileSize / (1024 * 1024)
                val estimatedMinutes = estimateVideoDuration(fileSize)
                VideoValidationResult.Warning(
                    "Large video file (${sizeMB}MB). Processing may take longer than usual.",
                    estimatedProcessingTime = estimateProcessingTime(fileSize)
                )
            }
            else -> {
                // estimateVideoDuration assumes 2 MiB of file per second of video and returns
                // milliseconds: 5 MiB gives 2 whole seconds, so 2000 ms, and anything under 2 MiB
                // gives 0 ms.
                val estimatedMinutes = estimateVideoDuration(fileSize)
                VideoValidationResult.Valid(
                    fileSizeBytes = fileSize,
                    estimatedDurationMs = estimatedMinutes,
                    estimatedProcessingTime = estimateProcessingTime(fileSize)
                )
            }
        }
    }
}

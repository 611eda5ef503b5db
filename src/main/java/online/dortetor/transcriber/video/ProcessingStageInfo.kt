package online.dortetor.transcriber.video

import online.dortetor.transcriber.video.model.VideoProcessingStage

/**
 * Information about processing stages for video import
 */
data class ProcessingStageInfo(
    val stage: VideoProcessingStage,
    val description: String,
    val estimatedDurationMs: Long,
    val progressWeight: Float // Weight in overall progress calculation
)

package online.dortetor.transcriber.video.model

/**
 * Progress information for video import operations
 */
data class VideoImportProgress(
    val stage: VideoProcessingStage,
    val progress: Float,
    val message: String
)

package online.dortetor.transcriber.video

/**
 * Error state for UI display
 */
data class VideoImportErrorState(
    val errorType: VideoErrorType,
    val userMessage: String,
    val actionableGuidance: List<String>,
    val technicalDetails: String
)

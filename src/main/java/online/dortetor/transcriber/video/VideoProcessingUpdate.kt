package online.dortetor.transcriber.video

import online.dortetor.transcriber.video.model.VideoImportResult

/**
 * Update for a tracked job.
 */
data class VideoProcessingUpdate(
    val jobId: String,
    val result: VideoImportResult<VideoProcessingResult>
)

package online.dortetor.transcriber.video.model

import kotlinx.serialization.Serializable

/**
 * Metadata about the imported video
 */
@Serializable
data class VideoImportMetadata(
    val originalFileName: String,
    val videoFormat: String,
    val videoDurationMs: Long,
    val fileSizeBytes: Long,
    val audioExtractionDurationMs: Long,
    val extractionMethod: String
)

/*
 * Carries the decoded audio samples of a finished video job together with its metadata and the
 * source video file.
 */
package online.dortetor.transcriber.video

import java.io.File
import online.dortetor.transcriber.video.model.VideoImportMetadata

/**
 * Result of a completed video job.
 */
data class VideoProcessingResult(
    val audioData: FloatArray,
    val metadata: VideoImportMetadata,
    val originalVideoFile: File,
) {
    /**
     * Overridden because a data class compares array properties by reference; contentEquals makes
     * two results with the same samples equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as VideoProcessingResult

        if (!audioData.contentEquals(other.audioData)) return false
        if (metadata != other.metadata) return false
        if (originalVideoFile != other.originalVideoFile) return false

        return true
    }

    /**
     * Hashes the array by content to match equals, so equal results give equal hash codes in
     * hash-based collections.
     */
    override fun hashCode(): Int {
        var result = audioData.contentHashCode()
        result = 31 * result + metadata.hashCode()
        result = 31 * result + originalVideoFile.hashCode()
        return result
    }
}

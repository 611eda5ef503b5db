package online.dortetor.transcriber.ui.import_

/**
 * Import type-specific size limits and streaming thresholds.
 */
object ImportFileLimits {
    /**
     * Binary units: 1 MB = 1,048,576 bytes, so 500 MB = 524,288,000 bytes.
     */
    private const val MB = 1024L * 1024L
    /**
     * 2 GB = 2,147,483,648 bytes, which exceeds Int.MAX_VALUE, so these sizes must stay Long.
     */
    private const val GB = MB * 1024L

    /** Maximum accepted audio file size (~500MB). */
    const val MAX_AUDIO_IMPORT_BYTES: Long = 500L * MB

    /** Maximum accepted video file size (2GB). */
    const val MAX_VIDEO_IMPORT_BYTES: Long = 2L * GB

    /** Audio files above this use streaming decode (~50MB). */
    const val STREAMING_DECODE_THRESHOLD_BYTES: Long = 50L * MB

    /** Size threshold (~100MB) for direct audio extraction from video files. */
    const val VIDEO_DIRECT_EXTRACT_THRESHOLD_BYTES: Long = 100L * MB

    /**
     * Integer division of 2 GB by MB gives 2048.
     */
    fun maxVideoSizeLabelMb(): Long = MAX_VIDEO_IMPORT_BYTES / MB
}

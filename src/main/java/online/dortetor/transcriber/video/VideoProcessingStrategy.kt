package online.dortetor.transcriber.video

/**
 * Processing strategy based on video characteristics.
 */
enum class VideoProcessingStrategy {
    /**
     * Picked in optimizeProcessingStrategy from the estimated processing time alone.
     */
    STANDARD_PROCESSING,
    OPTIMIZED_PROCESSING,
}

/*
 * Describes a downloadable model by file, size, speed, accuracy and RAM hints, and derives its
 * size in megabytes for display.
 */
package online.dortetor.transcriber.data.entity

data class WhisperModel(
    val name: String,
    val displayName: String,
    val fileName: String,
    val sizeBytes: Long,
    val description: String,
    val downloadUrl: String,
    val isDefault: Boolean = false,
    val performanceLevel: PerformanceLevel,
    val accuracyLevel: AccuracyLevel,
    val languageOptimization: String? = null,
    val isRecommended: Boolean = false,
    val measuredSpeed: String? = null,
    val maxRamMB: Int
) {
    /**
     * Uses binary megabytes, so 1,048,576 bytes give 1.0.
     */
    val sizeMB: Float
        get() = sizeBytes / 1024f / 1024f
    
    /**
     * Rounds to whole megabytes in the default locale. For example, 75,000,000 bytes is about 71.5
     * and shows as "72 MB".
     */
    val sizeFormatted: String
        get() = String.format("%.0f MB", sizeMB)
}

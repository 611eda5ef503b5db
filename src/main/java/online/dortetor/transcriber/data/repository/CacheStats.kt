package online.dortetor.transcriber.data.repository

/**
 * Snapshot of a cache: its entry count and an estimated memory footprint.
 */
data class CacheStats(
    val size: Int,
    val totalMemoryEstimate: Long
)

package online.dortetor.transcriber.ui.import_

/**
 * Estimates the remaining conversion/transcription time of an import.
 * [setDurationMs] allows updating the estimate once the actual duration is known.
 */
class ImportTimeEstimator(
    private val fileSizeBytes: Long,
    private var durationMs: Long = 0L,
) {
    private val startTime: Long = System.currentTimeMillis()
    private var lastExtrapolationProgress: Float = 0f
    private var lastExtrapolationTime: Long = startTime

    private fun estimateTotalTimeMs(): Long {
        val fileSizeMB = fileSizeBytes / (1024.0 * 1024.0)
        val durationMinutes = durationMs / 60_000.0
        // Larger of a size rate (1,500,000 bytes per second) and 0.45× duration, never under 2 s.
        // Example: 10-minute audio gives 270,000 ms.
        val baseEstimate = maxOf(
            (fileSizeBytes / 1_500_000.0 * 1000).toLong(),
            if (durationMs > 0L) (durationMs * 0.45).toLong() else 0L
        ).coerceAtLeast(2000L)
        // Either size or duration alone can raise the tier. MB here is 1024 × 1024 bytes.
        val complexityMultiplier = when {
            fileSizeMB >= 500 || durationMinutes >= 60 -> 2.5
            fileSizeMB >= 200 || durationMinutes >= 30 -> 1.8
            fileSizeMB >= 100 || durationMinutes >= 15 -> 1.3
            else -> 1.0
        }
        return if (complexityMultiplier > 1.0) {
            (baseEstimate * complexityMultiplier).toLong()
        } else {
            baseEstimate
        }
    }

    /**
     * Set duration when known; only ever increases the stored duration.
     */
    fun setDurationMs(durationMs: Long) {
        // Zero, negative or smaller values are ignored, so the duration never decreases.
        if (durationMs > this.durationMs) {
            this.durationMs = durationMs
        }
    }

    fun getEstimatedTimeRemaining(currentProgress: Float): String {
        val now = System.currentTimeMillis()
        val elapsedMs = now - startTime
        val safeProgress = currentProgress.coerceIn(0f, 1f)

        // Before any progress has been reported, show a placeholder
        if (safeProgress <= 0f && elapsedMs < 1500L) return "Calculating..."

        // Progress extrapolation for stable progress
        if (safeProgress in 0.02f..0.98f && elapsedMs >= 1000L) {
            // Measured against the last extrapolation, not the last call. The first extrapolation
            // compares against 0.
            val progressDelta = safeProgress - lastExtrapolationProgress
            val timeDelta = now - lastExtrapolationTime

            // If progress increased by at least 0.5% and time elapsed is at least 0.5 seconds
            if (progressDelta >= 0.005f && timeDelta >= 500L) {
                // Project the total time from the average rate observed since the start
                val totalTimeEstimate = (elapsedMs / safeProgress).toLong()
                // Uses the average rate since start. Example: 0.25 at 30 s gives 120 s total, 90 s
                // remaining.
                val remaining = (totalTimeEstimate - elapsedMs).coerceAtLeast(0L)

                // Update extrapolation tracking
                lastExtrapolationProgress = safeProgress
                lastExtrapolationTime = now

                return formatTimeRemaining(remaining)
            }
        }

        // Fall back to the size/duration-based estimate
        val estimated = estimateTotalTimeMs()
        // Also reached between extrapolation updates, so the shown value can switch between the
        // two methods.
        val remaining = ((1f - safeProgress) * estimated).toLong().coerceAtLeast(0L)
        return formatTimeRemaining(remaining)
    }

    private fun formatTimeRemaining(remainingMs: Long): String {
        // Rounds up to whole seconds, so 1 ms shows as 1 s.
        val seconds = ((remainingMs + 999L) / 1000L)
        return when {
            seconds >= 10 * 60L -> "Several minutes"
            seconds >= 2 * 60L -> {
                val minutes = seconds / 60
                val secs = seconds % 60
                "${minutes}m ${secs}s"
            }

            // Covers 60–119 s, so the minute count is always 1.
            seconds >= 60L -> {
                val minutes = seconds / 60
                val secs = seconds % 60
                "1m ${secs}s"
            }

            seconds > 10L -> "${seconds}s"
            // Covers 1–10 s. Example: 3 s shows "Less than 4s".
            seconds > 0L -> "Less than ${seconds + 1}s"
            else -> "Almost done"
        }
    }
}

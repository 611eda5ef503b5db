package online.dortetor.transcriber.ui.rating

import java.util.concurrent.TimeUnit

data class RatingState(
    val successfulTranscriptions: Int = 0,
    val lastPromptTime: Long = 0,
    val permanentlyDismissed: Boolean = false,
    val hasRated: Boolean = false
) {
    /**
     * Check if the rating prompt is in a cooldown period after it was last shown
     * @return true if the rating prompt should not be shown due to cooldown
     */
    fun isInCooldownPeriod(): Boolean {
        // A zero timestamp means the prompt was never shown, so there is no cooldown.
        if (lastPromptTime == 0L) return false
        
        val currentTime = System.currentTimeMillis()
        // If the clock moves backwards, this goes negative and the cooldown stays active.
        val timeSinceLastPrompt = currentTime - lastPromptTime
        val cooldownPeriod = TimeUnit.DAYS.toMillis(30) // 30 days cooldown
        
        return timeSinceLastPrompt < cooldownPeriod
    }
}

package online.dortetor.transcriber.ui.upgrade

/**
 * Reasons for showing upgrade modal
 */
enum class UpgradeReason {
    /**
     * The only value PremiumUpgradeManager.getUpgradeReason returns.
     */
    NOTES_LIMIT_REACHED,
    POST_TRANSCRIPTION_SUCCESS,
    PREMIUM_FEATURE_ACCESS
}

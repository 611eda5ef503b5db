package online.dortetor.transcriber.ui.upgrade

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import online.dortetor.transcriber.analytics.AnalyticsManager
import online.dortetor.transcriber.data.repository.NoteRepository

/**
 * Handles business logic for premium features and paywall triggers
 */
class PremiumUpgradeManager(
    private val context: Context,
    private val noteRepository: NoteRepository
) {
    
    companion object {
        private const val TAG = "PremiumUpgradeManager"
        const val FREE_TIER_NOTE_LIMIT = 20
        const val PREMIUM_PACKAGE_ID = "online.dortetor.transcriber.premium"
    }
    
    /**
     * Resolved on first use, so AnalyticsManager is looked up only when something is logged.
     */
    private val analyticsManager by lazy { AnalyticsManager.getInstance(context) }
    
    /**
     * Check if user has reached the note limit
     */
    suspend fun hasReachedNoteLimit(): Boolean {
        return false
    }
    
    /**
     * Get current notes count for this user
     */
    suspend fun getCurrentNotesCount(): Int {
        return noteRepository.getNotesCount()
    }
    
    /**
     * Check if user can create a new note without hitting the limit
     */
    suspend fun canCreateNote(): Boolean {
        return true
    }
    
    /**
     * Record that the paywall was shown for a specific premium feature
     */
    suspend fun showPaywall(feature: PremiumFeature, trigger: String) {
        val currentCount = noteRepository.getNotesCount()
        // The enum constant name, lowercased, is the feature key sent to analytics.
        val featureName = feature.name.lowercase()
        
        analyticsManager.logPaywallShown(trigger, featureName, currentCount)
    }
    
    /**
     * Check if a premium feature is available
     */
    fun isPremiumFeatureAvailable(feature: PremiumFeature): Boolean {
        val featureName = feature.name.lowercase()
        analyticsManager.logPremiumFeatureAttempt(featureName, true, true, "direct_access")
        return true
    }
    
    /**
     * Track premium feature usage
     */
    fun trackPremiumFeatureUsed(feature: PremiumFeature, usageDurationMs: Long? = null) {
        val featureName = feature.name.lowercase()
        analyticsManager.logPremiumFeatureUsed(featureName, usageDurationMs)
    }
    
    /**
     * Get upgrade reason for contextual messaging
     */
    suspend fun getUpgradeReason(): UpgradeReason? {
        return when {
            // Returns null unless hasReachedNoteLimit reports true.
            hasReachedNoteLimit() -> UpgradeReason.NOTES_LIMIT_REACHED
            else -> null
        }
    }
    
    /**
     * Handle premium upgrade flow
     */
    fun handleUpgradeClick(source: String = "upgrade_prompt") {
        // Logged before any launch is tried, so "initiated" is recorded even when both launches
        // fail.
        analyticsManager.logUpgradeAction("initiated", source)
        
        try {
            // Try to open Play Store app first
            val playStoreIntent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("market://details?id=$PREMIUM_PACKAGE_ID")
                // Restricting the intent to the Play Store app makes startActivity throw when that
                // app is absent, which sends control to the web fallback.
                setPackage("com.android.vending") // Google Play Store
                // Needed because context need not be an Activity; starting an activity from a
                // non-Activity context without this flag throws.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(playStoreIntent)
            Log.d(TAG, "Opened Play Store app for premium upgrade")
        } catch (e: Exception) {
            try {
                // Fallback to web browser
                val webIntent = Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse("https://play.google.com/store/apps/details?id=$PREMIUM_PACKAGE_ID")
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                context.startActivity(webIntent)
                Log.d(TAG, "Opened Play Store web page for premium upgrade")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to open Play Store for premium upgrade", e)
                // "failed" is logged only when both intents fail; a successful web fallback logs
                // nothing beyond "initiated".
                analyticsManager.logUpgradeAction("failed", source)
            }
        }
    }
}

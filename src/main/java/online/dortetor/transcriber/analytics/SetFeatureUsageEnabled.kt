/*
 * Sets only the feature-usage flag in an edit, leaving the remaining keys unchanged.
 */
package online.dortetor.transcriber.analytics

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setFeatureUsageEnabled(enabled: Boolean) {
    this[AnalyticsConsent.FEATURE_USAGE_ENABLED_KEY] = enabled
}

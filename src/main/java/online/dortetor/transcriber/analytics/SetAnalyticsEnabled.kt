/*
 * Overwrites only the analytics-enabled flag and leaves the other keys in the edit untouched.
 */
package online.dortetor.transcriber.analytics

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setAnalyticsEnabled(enabled: Boolean) {
    this[AnalyticsConsent.ANALYTICS_ENABLED_KEY] = enabled
}

/*
 * Returns a DataStore edit lambda that stores only the performance tracking flag.
 */
package online.dortetor.transcriber.analytics

import androidx.datastore.preferences.core.MutablePreferences

internal fun performanceTrackingEnabledEdit(enabled: Boolean): suspend MutablePreferences.() -> Unit =
    { set(AnalyticsConsent.PERFORMANCE_TRACKING_ENABLED_KEY, enabled) }

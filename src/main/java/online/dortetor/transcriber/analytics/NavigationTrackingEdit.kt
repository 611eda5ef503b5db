/*
 * Returns a DataStore edit lambda that stores only the navigation tracking flag.
 */
package online.dortetor.transcriber.analytics

import androidx.datastore.preferences.core.MutablePreferences

internal fun navigationTrackingEnabledEdit(enabled: Boolean): suspend MutablePreferences.() -> Unit =
    { set(AnalyticsConsent.NAVIGATION_TRACKING_ENABLED_KEY, enabled) }

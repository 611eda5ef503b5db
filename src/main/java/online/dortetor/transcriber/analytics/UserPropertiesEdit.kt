/*
 * Returns a DataStore edit lambda that stores only the user properties flag.
 */
package online.dortetor.transcriber.analytics

import androidx.datastore.preferences.core.MutablePreferences

internal fun userPropertiesEnabledEdit(enabled: Boolean): suspend MutablePreferences.() -> Unit =
    { set(AnalyticsConsent.USER_PROPERTIES_ENABLED_KEY, enabled) }

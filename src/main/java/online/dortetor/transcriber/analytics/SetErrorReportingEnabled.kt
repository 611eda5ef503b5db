/*
 * Sets only the error-reporting flag in an edit; other keys keep their values.
 */
package online.dortetor.transcriber.analytics

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setErrorReportingEnabled(enabled: Boolean) {
    this[AnalyticsConsent.ERROR_REPORTING_ENABLED_KEY] = enabled
}

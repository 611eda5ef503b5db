/*
 * Records in a mutable preferences edit that consent has been acknowledged.
 */
package online.dortetor.transcriber.analytics

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.markConsentAcknowledged() {
    this[AnalyticsConsent.CONSENT_VERSION_KEY] = true
}

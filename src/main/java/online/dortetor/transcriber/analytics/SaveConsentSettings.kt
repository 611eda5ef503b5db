/*
 * Writes a whole consent settings object into a preferences edit, one key per field, overwriting
 * any earlier values for those keys.
 */
package online.dortetor.transcriber.analytics

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.saveConsentSettings(settings: ConsentSettings) {
    this[AnalyticsConsent.ANALYTICS_ENABLED_KEY] = settings.analyticsEnabled
    this[AnalyticsConsent.USER_PROPERTIES_ENABLED_KEY] = settings.userPropertiesEnabled
    this[AnalyticsConsent.NAVIGATION_TRACKING_ENABLED_KEY] = settings.navigationTrackingEnabled
    this[AnalyticsConsent.FEATURE_USAGE_ENABLED_KEY] = settings.featureUsageEnabled
    this[AnalyticsConsent.PERFORMANCE_TRACKING_ENABLED_KEY] = settings.performanceTrackingEnabled
    this[AnalyticsConsent.ERROR_REPORTING_ENABLED_KEY] = settings.errorReportingEnabled
    // This is the key that markConsentAcknowledged sets and the acknowledgment collector reads, so
    // saving false here un-acknowledges consent.
    this[AnalyticsConsent.CONSENT_VERSION_KEY] = settings.consentVersion1Acknowledged
}

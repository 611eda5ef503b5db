package online.dortetor.transcriber.analytics

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Emits a new ConsentSettings for every Preferences emission. A missing category key counts as
 * enabled, but consentVersion1Acknowledged is false until its key is stored, so a fresh store reports all
 * categories on without consent.
 */
internal fun consentSettingsFlow(source: Flow<Preferences>): Flow<ConsentSettings> =
    source.map { preferences ->
        ConsentSettings(
            analyticsEnabled = preferences[AnalyticsConsent.ANALYTICS_ENABLED_KEY] ?: true,
            userPropertiesEnabled = preferences[AnalyticsConsent.USER_PROPERTIES_ENABLED_KEY] ?: true,
            navigationTrackingEnabled = preferences[AnalyticsConsent.NAVIGATION_TRACKING_ENABLED_KEY] ?: true,
            featureUsageEnabled = preferences[AnalyticsConsent.FEATURE_USAGE_ENABLED_KEY] ?: true,
            performanceTrackingEnabled = preferences[AnalyticsConsent.PERFORMANCE_TRACKING_ENABLED_KEY] ?: true,
            errorReportingEnabled = preferences[AnalyticsConsent.ERROR_REPORTING_ENABLED_KEY] ?: true,
            consentVersion1Acknowledged = preferences[AnalyticsConsent.CONSENT_VERSION_KEY] ?: false
        )
    }

/*
 * Stores analytics consent as booleans in a Preferences DataStore named "analytics_consent" and
 * offers one-shot suspend reads, a reactive Flow of ConsentSettings, and suspend writers. Most
 * reads go through consentFlow, which maps each stored snapshot into ConsentSettings, filling
 * absent category keys with true and the acknowledgment key with false. Category checks AND their
 * own flag with the master analytics flag. Each writer runs one DataStore edit transaction, and
 * because DataStore re-emits on change, collectors of getConsentFlow see writes without polling.
 * Every suspend method catches exceptions, logs them through Timber, and then returns a fallback
 * value or returns normally.
 */
package online.dortetor.transcriber.analytics

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import timber.log.Timber
import java.io.IOException

/**
 * DataStore for analytics settings.
 */
private val Context.analyticsConsentDataStore: DataStore<Preferences> by preferencesDataStore("analytics_consent")

/**
 * Manages user consent for analytics data collection
 * Provides centralized access to consent settings with reactive Flow support
 */
class AnalyticsConsent(
    private val context: Context
) {
    // Keys are internal rather than private so the top-level helpers in this module build
    // ConsentSettings and single-key edit lambdas against the same key names.
    companion object {
        // Preference keys for consent settings
        internal val ANALYTICS_ENABLED_KEY = booleanPreferencesKey("analytics_enabled")
        internal val USER_PROPERTIES_ENABLED_KEY = booleanPreferencesKey("user_properties_enabled") 
        internal val NAVIGATION_TRACKING_ENABLED_KEY = booleanPreferencesKey("navigation_tracking_enabled")
        internal val FEATURE_USAGE_ENABLED_KEY = booleanPreferencesKey("feature_usage_enabled")
        internal val PERFORMANCE_TRACKING_ENABLED_KEY = booleanPreferencesKey("performance_tracking_enabled")
        internal val ERROR_REPORTING_ENABLED_KEY = booleanPreferencesKey("error_reporting_enabled")
        /**
         * Only hasConsentBeenAcknowledged and consentFlow read this key, so acknowledgment is tied
         * to this exact key name.
         */
        internal val CONSENT_VERSION_KEY = booleanPreferencesKey("consent_version_1") // Set once consent is acknowledged
        
        // Default consent values
        private const val DEFAULT_ANALYTICS_ENABLED = true  // Enable by default but respect user choice
        /**
         * Any category whose key was never written reads as this value, so on a fresh store every
         * category check returns true until a false is stored.
         */
        private const val DEFAULT_CATEGORY_ENABLED = true   // Default all categories on
    }

    // Reactive consent data stream
    private val consentFlow: Flow<ConsentSettings> =
        context.analyticsConsentDataStore
            .data
            .catch { exception ->
                // Fall back to empty preferences when the store can't be read
                if (exception is IOException) {
                    // Empty preferences make the map below yield all defaults: every category true
                    // and acknowledgment false. After this single emission the flow completes, so
                    // a long-lived collector of getConsentFlow stops receiving updates.
                    emit(emptyPreferences())
                } else {
                    // Non-IO failures propagate to the caller; the suspend readers below catch
                    // them and return their own fallback.
                    throw exception
                }
            }
            .map { preferences ->
                ConsentSettings(
                    analyticsEnabled = preferences[ANALYTICS_ENABLED_KEY] ?: DEFAULT_ANALYTICS_ENABLED,
                    userPropertiesEnabled = preferences[USER_PROPERTIES_ENABLED_KEY] ?: DEFAULT_CATEGORY_ENABLED,
                    navigationTrackingEnabled = preferences[NAVIGATION_TRACKING_ENABLED_KEY] ?: DEFAULT_CATEGORY_ENABLED,
                    featureUsageEnabled = preferences[FEATURE_USAGE_ENABLED_KEY] ?: DEFAULT_CATEGORY_ENABLED,
                    performanceTrackingEnabled = preferences[PERFORMANCE_TRACKING_ENABLED_KEY] ?: DEFAULT_CATEGORY_ENABLED,
                    errorReportingEnabled = preferences[ERROR_REPORTING_ENABLED_KEY] ?: DEFAULT_CATEGORY_ENABLED,
                    consentVersion1Acknowledged = preferences[CONSENT_VERSION_KEY] ?: false
                )
            }

    /**
     * Check if analytics collection is enabled
     */
    suspend fun isAnalyticsEnabled(): Boolean {
        return try {
            // Reads the store directly rather than through consentFlow, so an IOException is not
            // turned into defaults by its catch but lands in this method's catch, which yields the
            // same value, true.
            context.analyticsConsentDataStore
                .data
                .map { preferences -> preferences[ANALYTICS_ENABLED_KEY] ?: DEFAULT_ANALYTICS_ENABLED }
                .first()
        } catch (e: Exception) {
            Timber.e(e, "Error checking analytics enabled status")
            DEFAULT_ANALYTICS_ENABLED
        }
    }

    /**
     * Check if user properties collection is enabled
     */
    suspend fun isUserPropertiesEnabled(): Boolean {
        return try {
            val settings = consentFlow.first()
            // A category counts only when the master switch is also on: analyticsEnabled false
            // with userPropertiesEnabled true gives false.
            settings.analyticsEnabled && settings.userPropertiesEnabled
        } catch (e: Exception) {
            Timber.e(e, "Error checking user properties consent")
            // On failure the result is true whatever the stored master switch holds, since no
            // stored value was read.
            DEFAULT_CATEGORY_ENABLED
        }
    }

    /**
     * Check if navigation tracking is enabled
     */
    suspend fun isNavigationTrackingEnabled(): Boolean {
        return try {
            val settings = consentFlow.first()
            settings.analyticsEnabled && settings.navigationTrackingEnabled
        } catch (e: Exception) {
            Timber.e(e, "Error checking navigation tracking consent")
            DEFAULT_CATEGORY_ENABLED
        }
    }

    /**
     * Check if feature usage tracking is enabled
     */
    suspend fun isFeatureUsageEnabled(): Boolean {
        return try {
            val settings = consentFlow.first()
            settings.analyticsEnabled && settings.featureUsageEnabled
        } catch (e: Exception) {
            Timber.e(e, "Error checking feature usage consent")
            DEFAULT_CATEGORY_ENABLED
        }
    }

    /**
     * Check if performance tracking is enabled
     */
    suspend fun isPerformanceTrackingEnabled(): Boolean {
        return try {
            val settings = consentFlow.first()
            settings.analyticsEnabled && settings.performanceTrackingEnabled
        } catch (e: Exception) {
            Timber.e(e, "Error checking performance tracking consent")
            DEFAULT_CATEGORY_ENABLED
        }
    }

    /**
     * Check if error reporting is enabled
     */
    suspend fun isErrorReportingEnabled(): Boolean {
        return try {
            val settings = consentFlow.first()
            // On a fresh store both keys are absent and default to true, so error reporting reads
            // as on until either is stored as false.
            settings.analyticsEnabled && settings.errorReportingEnabled
        } catch (e: Exception) {
            Timber.e(e, "Error checking error reporting consent")
            DEFAULT_CATEGORY_ENABLED
        }
    }

    /**
     * Get complete consent settings as reactive Flow
     */
    fun getConsentFlow(): Flow<ConsentSettings> = consentFlow

    /**
     * Get current consent settings (one-time)
     */
    suspend fun getConsentSettings(): ConsentSettings {
        return try {
            // first() takes the current snapshot and then stops collecting, so the result reflects
            // the stored state at call time only.
            consentFlow.first()
        } catch (e: Exception) {
            Timber.e(e, "Error getting consent settings")
            // Falls back to whatever ConsentSettings declares as its constructor defaults.
            ConsentSettings()
        }
    }

    /**
     * Set analytics enabled status
     */
    suspend fun setAnalyticsEnabled(enabled: Boolean) {
        try {
            // edit applies the change atomically and suspends until it is written, so the log line
            // below runs only after a successful write.
            context.analyticsConsentDataStore.edit { preferences ->
                preferences[ANALYTICS_ENABLED_KEY] = enabled
            }
            Timber.d("Analytics consent: Master switch set to $enabled")
        } catch (e: Exception) {
            // Failures are logged and not rethrown; the caller gets no signal that the write
            // failed, and the stored value stays as it was.
            Timber.e(e, "Error setting analytics enabled status")
        }
    }

    /**
     * Set user properties tracking enabled
     */
    suspend fun setUserPropertiesEnabled(enabled: Boolean) {
        try {
            // Only this key is written, so turning a category on has no effect on the is* checks
            // while analyticsEnabled is stored as false.
            context.analyticsConsentDataStore.edit { preferences ->
                preferences[USER_PROPERTIES_ENABLED_KEY] = enabled
            }
            Timber.d("Analytics consent: User properties set to $enabled")
        } catch (e: Exception) {
            Timber.e(e, "Error setting user properties consent")
        }
    }

    /**
     * Set navigation tracking enabled
     */
    suspend fun setNavigationTrackingEnabled(enabled: Boolean) {
        try {
            context.analyticsConsentDataStore.edit { preferences ->
                preferences[NAVIGATION_TRACKING_ENABLED_KEY] = enabled
            }
            Timber.d("Analytics consent: Navigation tracking set to $enabled")
        } catch (e: Exception) {
            Timber.e(e, "Error setting navigation tracking consent")
        }
    }

    /**
     * Set feature usage tracking enabled
     */
    suspend fun setFeatureUsageEnabled(enabled: Boolean) {
        try {
            context.analyticsConsentDataStore.edit { preferences ->
                preferences[FEATURE_USAGE_ENABLED_KEY] = enabled
            }
            Timber.d("Analytics consent: Feature usage set to $enabled")
        } catch (e: Exception) {
            Timber.e(e, "Error setting feature usage consent")
        }
    }

    /**
     * Set performance tracking enabled
     */
    suspend fun setPerformanceTrackingEnabled(enabled: Boolean) {
        try {
            context.analyticsConsentDataStore.edit { preferences ->
                preferences[PERFORMANCE_TRACKING_ENABLED_KEY] = enabled
            }
            Timber.d("Analytics consent: Performance tracking set to $enabled")
        } catch (e: Exception) {
            Timber.e(e, "Error setting performance tracking consent")
        }
    }

    /**
     * Set error reporting enabled
     */
    suspend fun setErrorReportingEnabled(enabled: Boolean) {
        try {
            context.analyticsConsentDataStore.edit { preferences ->
                preferences[ERROR_REPORTING_ENABLED_KEY] = enabled
            }
            Timber.d("Analytics consent: Error reporting set to $enabled")
        } catch (e: Exception) {
            Timber.e(e, "Error setting error reporting consent")
        }
    }

    /**
     * Update multiple consent settings at once
     */
    suspend fun saveConsentSettings(settings: ConsentSettings) {
        try {
            // All six flags are written in one transaction, so collectors never see a partly
            // applied mix. consentVersion1Acknowledged in settings is ignored and the stored
            // acknowledgment is kept.
            context.analyticsConsentDataStore.edit { preferences ->
                preferences[ANALYTICS_ENABLED_KEY] = settings.analyticsEnabled
                preferences[USER_PROPERTIES_ENABLED_KEY] = settings.userPropertiesEnabled
                preferences[NAVIGATION_TRACKING_ENABLED_KEY] = settings.navigationTrackingEnabled
                preferences[FEATURE_USAGE_ENABLED_KEY] = settings.featureUsageEnabled
                preferences[PERFORMANCE_TRACKING_ENABLED_KEY] = settings.performanceTrackingEnabled
                preferences[ERROR_REPORTING_ENABLED_KEY] = settings.errorReportingEnabled
            }
            Timber.d("Analytics consent: Settings saved - $settings")
        } catch (e: Exception) {
            Timber.e(e, "Error saving consent settings")
        }
    }

    /**
     * Reset all consent settings to defaults
     */
    suspend fun resetToDefaults() {
        try {
            // Defaults are written as explicit values rather than by removing keys, which reads
            // the same. The acknowledgment key is left untouched, so acknowledgment survives a
            // reset.
            context.analyticsConsentDataStore.edit { preferences ->
                preferences[ANALYTICS_ENABLED_KEY] = DEFAULT_ANALYTICS_ENABLED
                preferences[USER_PROPERTIES_ENABLED_KEY] = DEFAULT_CATEGORY_ENABLED
                preferences[NAVIGATION_TRACKING_ENABLED_KEY] = DEFAULT_CATEGORY_ENABLED
                preferences[FEATURE_USAGE_ENABLED_KEY] = DEFAULT_CATEGORY_ENABLED
                preferences[PERFORMANCE_TRACKING_ENABLED_KEY] = DEFAULT_CATEGORY_ENABLED
                preferences[ERROR_REPORTING_ENABLED_KEY] = DEFAULT_CATEGORY_ENABLED
            }
            Timber.d("Analytics consent: Reset to defaults")
        } catch (e: Exception) {
            Timber.e(e, "Error resetting consent settings")
        }
    }

    /**
     * Check if consent has been acknowledged
     */
    suspend fun hasConsentBeenAcknowledged(): Boolean {
        return try {
            // An absent key means never acknowledged; an unreadable store also yields false
            // through the catch below.
            context.analyticsConsentDataStore
                .data
                .map { preferences -> preferences[CONSENT_VERSION_KEY] ?: false }
                .first()
        } catch (e: Exception) {
            Timber.e(e, "Error checking consent acknowledgment")
            false
        }
    }

    /**
     * Mark consent as acknowledged
     */
    suspend fun markConsentAcknowledged() {
        try {
            // Nothing in this class writes false to this key, and resetToDefaults and
            // saveConsentSettings leave it alone, so once set it stays true.
            context.analyticsConsentDataStore.edit { preferences ->
                preferences[CONSENT_VERSION_KEY] = true
            }
            Timber.d("Analytics consent: Marked as acknowledged")
        } catch (e: Exception) {
            Timber.e(e, "Error marking consent acknowledged")
        }
    }
}

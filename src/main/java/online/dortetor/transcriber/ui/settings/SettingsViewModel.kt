/*
 * Backs the settings screen by turning preference, consent and envelope flows into StateFlows
 * scoped to viewModelScope, and by passing each user change to SettingsPreferencesManager,
 * AnalyticsConsent or EnvelopeRepository in a launched coroutine. Data moves one way: writes go to
 * those stores, and the screen sees a result only when the matching flow emits again, never
 * through a return value. Screen-only state (loading, error text, dialog flags and the
 * activity-recreate flag) lives apart in one MutableStateFlow that every handler replaces with a
 * copy. Several handlers read a StateFlow's cached value to capture the old setting before
 * writing, so those reads reflect whatever the flow holds at that moment. Property initializers
 * depend on declaration order, because the consent and envelope flows are built from fields
 * declared above them.
 */
package online.dortetor.transcriber.ui.settings

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.stateIn
import online.dortetor.transcriber.analytics.AnalyticsConsent
import online.dortetor.transcriber.analytics.AnalyticsManager
import online.dortetor.transcriber.envelope.Envelope
import online.dortetor.transcriber.envelope.EnvelopeRepository
import online.dortetor.transcriber.streaming.TermRule
import online.dortetor.transcriber.ui.theme.ThemeMode
import timber.log.Timber

/**
 * ViewModel for the settings screen: exposes settings, consent and envelope state
 * and handles their updates.
 */
class SettingsViewModel(
    application: Application,
    private val settingsPreferencesManager: SettingsPreferencesManager,
) : AndroidViewModel(application) {

    /**
     * Resolved through getInstance on first access, so constructing the view model requests no
     * analytics instance; the first handler that logs a change triggers it.
     */
    private val analyticsManager: AnalyticsManager by lazy { AnalyticsManager.getInstance(application) }

    /**
     * Created eagerly because consentState's initializer calls getConsentFlow on it, and Kotlin
     * runs property initializers top to bottom, so this field must stay above consentState.
     */
    private val analyticsConsent = AnalyticsConsent(application)

    /**
     * Collection of settingsFlow starts with the first subscriber and stops five seconds after the
     * last one leaves, so a gap shorter than that does not restart the upstream. The last value
     * stays cached and is what the update handlers read as the old value.
     */
    val settingsState: StateFlow<AppSettings> = settingsPreferencesManager.settingsFlow
        .catch { exception ->
            // Falls back to the initial value of stateIn
            Timber.e(exception, "Error loading settings")
        }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = AppSettings(),
        )

    /**
     * Uses the same sharing policy as settingsState. The consent handlers read analyticsEnabled
     * and each sub-consent from this cached value, both to capture the old value and to decide
     * whether to log.
     */
    val consentState: StateFlow<online.dortetor.transcriber.analytics.ConsentSettings> =
        analyticsConsent.getConsentFlow()
            .catch { exception ->
                // Falls back to the initial value of stateIn
                Timber.e(exception, "Error loading consent settings")
            }
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(5000),
                initialValue = online.dortetor.transcriber.analytics.ConsentSettings(),
            )

    /**
     * Never persisted; each writer replaces it with a copy of the current value. Launched handlers
     * update it from viewModelScope, whose dispatcher is the main thread.
     */
    private val _uiState = MutableStateFlow(SettingsUiState())
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()

    /**
     * Reads false until the stored value arrives, so the switch can briefly show off.
     */
    val floatingBubbleEnabled: StateFlow<Boolean> =
        settingsPreferencesManager.floatingBubbleFlow.stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            false,
        )

    /**
     * Unlike the other toggles, this placeholder is true, so shake-to-record appears on until the
     * stored value is emitted.
     */
    val shakeToRecordEnabled: StateFlow<Boolean> =
        settingsPreferencesManager.shakeToRecordFlow.stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            true,
        )

    /**
     * The placeholder comes from SettingsPreferencesManager.streamingDefault rather than a
     * literal, so the value shown before the first emission matches that constant.
     */
    val streamingTranscriptionEnabled: StateFlow<Boolean> =
        settingsPreferencesManager.streamingTranscriptionFlow.stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            SettingsPreferencesManager.streamingDefault,
        )

    /**
     * This screen only clears the rules, through clearTermRules. The empty initial list looks the
     * same as an empty stored list until the flow emits.
     */
    val termRules: StateFlow<List<TermRule>> =
        settingsPreferencesManager.termRulesFlow.stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            emptyList(),
        )

    val nerdModeEnabled: StateFlow<Boolean> =
        settingsPreferencesManager.nerdModeFlow.stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            false,
        )

    /**
     * Must stay above allEnvelopes, whose initializer reads it. Moved below, it would still be
     * null when that initializer runs, and construction would throw.
     */
    private val envelopeRepository = EnvelopeRepository(settingsPreferencesManager)

    /**
     * Mixes built-in and custom envelopes, told apart by builtIn. saveCustomEnvelope and
     * deleteCustomEnvelope derive the custom list to store from this cached value, which is the
     * empty initial list until a subscriber has started collection.
     */
    val allEnvelopes: StateFlow<List<Envelope>> =
        envelopeRepository.allEnvelopesFlow.stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            emptyList(),
        )
    /**
     * "cleanup" is only the placeholder shown before the stored default id arrives;
     * setDefaultEnvelope changes the stored id through the repository.
     */
    val defaultEnvelopeId: StateFlow<String> =
        settingsPreferencesManager.defaultEnvelopeIdFlow.stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            "cleanup",
        )

    fun setEnvelopeEnabled(id: String, enabled: Boolean) {
        // The change becomes visible only once allEnvelopes re-emits; nothing is written to
        // uiState here.
        viewModelScope.launch { envelopeRepository.setEnabled(id, enabled) }
    }

    /**
     * Makes the envelope the default, enabling it first.
     */
    fun setDefaultEnvelope(id: String) {
        viewModelScope.launch {
            // Both calls run in the same coroutine, so setDefault begins only after setEnabled has
            // returned.
            envelopeRepository.setEnabled(id, true)
            envelopeRepository.setDefault(id)
        }
    }

    /**
     * Replaces the custom envelope with the same id or appends it as a custom one,
     * saves the custom list and enables the envelope.
     */
    fun saveCustomEnvelope(env: Envelope) {
        viewModelScope.launch {
            // Built-in envelopes are dropped, so only custom ones are handed to saveCustom.
            val list = allEnvelopes.value.filterNot { it.builtIn }.toMutableList()
            val idx = list.indexOfFirst { it.id == env.id }
            // Example: with custom ids [a, b], saving b replaces index 1 with env exactly as
            // passed, while saving c appends a copy with builtIn false, giving [a, b, c]. An id
            // held only by a built-in envelope is not in this list, so it is appended as a new
            // custom entry.
            if (idx >= 0) list[idx] = env else list += env.copy(builtIn = false)
            envelopeRepository.saveCustom(list)
            // Runs after saveCustom has returned, so new and edited envelopes alike end up
            // enabled.
            envelopeRepository.setEnabled(env.id, true)
        }
    }

    fun deleteCustomEnvelope(id: String) {
        viewModelScope.launch {
            // One filter drops both the built-ins and the target. With custom ids [a, b] and id b,
            // [a] is saved; an unknown id saves the custom list unchanged. No setEnabled call is
            // made for the removed id.
            val list = allEnvelopes.value.filterNot { it.builtIn || it.id == id }
            envelopeRepository.saveCustom(list)
        }
    }

    fun updateFloatingBubble(enabled: Boolean) {
        // These toggles write straight through, with no analytics event and no uiState change; the
        // screen sees the result when the matching flow above emits.
        viewModelScope.launch { settingsPreferencesManager.setFloatingBubbleEnabled(enabled) }
    }

    fun updateShakeToRecord(enabled: Boolean) {
        viewModelScope.launch { settingsPreferencesManager.setShakeToRecordEnabled(enabled) }
    }

    fun updateStreamingTranscription(enabled: Boolean) {
        viewModelScope.launch { settingsPreferencesManager.setStreamingTranscriptionEnabled(enabled) }
    }

    fun clearTermRules() {
        // Clears the rules by storing an empty list, which termRules then emits.
        viewModelScope.launch { settingsPreferencesManager.setTermRules(emptyList()) }
    }

    fun updateNerdMode(enabled: Boolean) {
        viewModelScope.launch { settingsPreferencesManager.setNerdModeEnabled(enabled) }
    }

    fun updateThemeMode(themeMode: ThemeMode) {
        viewModelScope.launch {
            try {
                // isLoading is raised before any suspending call and lowered in finally, so it
                // returns to false on success and on failure alike.
                _uiState.value = _uiState.value.copy(isLoading = true)

                // Read before the write so the analytics event carries the previous mode, taken
                // from the cached settingsState.
                val oldValue = settingsState.value.themeMode
                settingsPreferencesManager.updateThemeMode(themeMode)
                analyticsManager.logSettingChanged("theme_mode", oldValue.name, themeMode.name, "settings_screen")

                // Receives the enum name in lower case.
                analyticsManager.updateUserPreferences(themeMode.name.lowercase())

                Timber.d("Theme mode updated successfully: $themeMode")
            } catch (exception: Exception) {
                Timber.e(exception, "Failed to update theme mode")
                // Any failure lands here, including one thrown by either analytics call after the
                // preference was already written.
                _uiState.value = _uiState.value.copy(error = "Failed to update theme: ${exception.message}")
            } finally {
                _uiState.value = _uiState.value.copy(isLoading = false)
            }
        }
    }

    /**
     * Updates the UI language and asks the UI to recreate the activity.
     */
    fun updateUILanguage(languageCode: String) {
        viewModelScope.launch {
            try {
                _uiState.value = _uiState.value.copy(isLoading = true)

                Timber.d("LANGUAGE_SWITCH: Starting UI language update to: $languageCode")
                // Each step is logged twice: through Timber, and directly with Log.d under the
                // LANGUAGE_SWITCH tag, which writes to Logcat even when no Timber tree is planted.
                Log.d("LANGUAGE_SWITCH", "SettingsViewModel: Starting UI language update to: $languageCode")

                settingsPreferencesManager.updateLanguage(languageCode, "")

                Timber.d("LANGUAGE_SWITCH: UI Language updated successfully: $languageCode")
                Log.d("LANGUAGE_SWITCH", "SettingsViewModel: UI Language updated successfully: $languageCode")

                // Set only after updateLanguage returns, so a failed write never requests
                // recreation. The flag stays true until the UI calls clearShouldRecreateActivity.
                _uiState.value = _uiState.value.copy(shouldRecreateActivity = true)

                Timber.d("LANGUAGE_SWITCH: Activity recreation triggered for language: $languageCode")
                Log.d(
                    "LANGUAGE_SWITCH",
                    "SettingsViewModel: Activity recreation triggered for language: $languageCode",
                )
            } catch (exception: Exception) {
                Timber.e(exception, "LANGUAGE_SWITCH: Failed to update UI language")
                Log.e("LANGUAGE_SWITCH", "SettingsViewModel: Failed to update UI language", exception)
                // shouldRecreateActivity is left as it was; only the error text and, in finally,
                // isLoading change.
                _uiState.value = _uiState.value.copy(error = "Failed to update UI language: ${exception.message}")
            } finally {
                _uiState.value = _uiState.value.copy(isLoading = false)
            }
        }
    }

    fun clearShouldRecreateActivity() {
        Timber.d("LANGUAGE_SWITCH: Clearing activity recreation flag")
        Log.d("LANGUAGE_SWITCH", "SettingsViewModel: Clearing activity recreation flag")
        // Without this call the flag stays true in uiState after the recreation has been handled.
        _uiState.value = _uiState.value.copy(shouldRecreateActivity = false)
    }

    fun updateTranscriptionLanguage(languageCode: String, countryCode: String = "") {
        viewModelScope.launch {
            try {
                _uiState.value = _uiState.value.copy(isLoading = true)

                // countryCode defaults to an empty string. The success log joins the two codes
                // with a hyphen, so ("en", "US") logs en-US, and a language alone logs en- with a
                // trailing hyphen.
                settingsPreferencesManager.updateTranscriptionLanguage(languageCode, countryCode)

                Timber.d("Transcription language updated successfully: $languageCode-$countryCode")
            } catch (exception: Exception) {
                Timber.e(exception, "Failed to update transcription language")
                _uiState.value =
                    _uiState.value.copy(
                        error = "Failed to update transcription language: ${exception.message}",
                    )
            } finally {
                _uiState.value = _uiState.value.copy(isLoading = false)
            }
        }
    }

    /**
     * Unlike theme and language updates, this does not touch isLoading. A failure only sets
     * error.
     */
    fun updateTextSizeScale(scale: Float) {
        viewModelScope.launch {
            try {
                // Example: a cached scale of 1.0 changed to 1.25 is logged as the strings "1.0"
                // and "1.25".
                val oldValue = settingsState.value.textSizeScale
                settingsPreferencesManager.updateTextSizeScale(scale)
                analyticsManager.logSettingChanged("text_size_scale", oldValue.toString(), scale.toString(), "settings_screen")

                Timber.d("Text size scale updated successfully: $scale")
            } catch (exception: Exception) {
                Timber.e(exception, "Failed to update text size scale")
                _uiState.value = _uiState.value.copy(error = "Failed to update text size: ${exception.message}")
            }
        }
    }

    fun updateDynamicColor(enabled: Boolean) {
        viewModelScope.launch {
            try {
                // Follows the text-size sequence of cached old value, write, then log; isLoading
                // stays untouched here as well.
                val oldValue = settingsState.value.dynamicColor
                settingsPreferencesManager.updateDynamicColor(enabled)
                analyticsManager.logSettingChanged("dynamic_color", oldValue.toString(), enabled.toString(), "settings_screen")

                Timber.d("Dynamic color updated successfully: $enabled")
            } catch (exception: Exception) {
                Timber.e(exception, "Failed to update dynamic color")
                _uiState.value = _uiState.value.copy(error = "Failed to update dynamic color: ${exception.message}")
            }
        }
    }

    fun resetToDefaults() {
        viewModelScope.launch {
            try {
                _uiState.value = _uiState.value.copy(isLoading = true)

                // This method makes no call to analyticsConsent or envelopeRepository. The screen
                // picks up the defaults when settingsState re-emits.
                settingsPreferencesManager.resetToDefaults()

                Timber.d("Settings reset to defaults successfully")
            } catch (exception: Exception) {
                Timber.e(exception, "Failed to reset settings")
                _uiState.value = _uiState.value.copy(error = "Failed to reset settings: ${exception.message}")
            } finally {
                _uiState.value = _uiState.value.copy(isLoading = false)
            }
        }
    }

    fun clearError() {
        // Until this is called the error text stays in uiState, and a later failure overwrites it.
        _uiState.value = _uiState.value.copy(error = null)
    }

    // ========== Analytics consent ==========

    /**
     * Updates analytics collection; the change is only logged when analytics gets enabled.
     */
    fun updateAnalyticsEnabled(enabled: Boolean) {
        viewModelScope.launch {
            try {
                // Example: switching from false to true logs "false" and "true"; switching to
                // false logs nothing. Unlike in the sub-consent setters, a failure here reaches
                // uiState.error.
                val oldValue = consentState.value.analyticsEnabled
                analyticsConsent.setAnalyticsEnabled(enabled)
                if (enabled) {
                    analyticsManager.logSettingChanged("analytics_enabled", oldValue.toString(), enabled.toString(), "settings_screen")
                }
                Timber.d("Analytics enabled updated successfully: $enabled")
            } catch (exception: Exception) {
                Timber.e(exception, "Failed to update analytics enabled")
                _uiState.value = _uiState.value.copy(error = "Failed to update analytics: ${exception.message}")
            }
        }
    }

    fun updateNavigationTrackingConsent(enabled: Boolean) {
        viewModelScope.launch {
            try {
                val oldValue = consentState.value.navigationTrackingEnabled
                analyticsConsent.setNavigationTrackingEnabled(enabled)
                // The sub-consent change is logged only while analytics as a whole is enabled.
                // Failures in these consent setters are only logged and never reach error.
                if (consentState.value.analyticsEnabled) {
                    analyticsManager.logSettingChanged("navigation_tracking_consent", oldValue.toString(), enabled.toString(), "settings_screen")
                }
                Timber.d("Navigation tracking consent updated: $enabled")
            } catch (exception: Exception) {
                Timber.e(exception, "Failed to update navigation tracking consent")
            }
        }
    }

    fun updateFeatureUsageConsent(enabled: Boolean) {
        viewModelScope.launch {
            try {
                // Mirrors updateNavigationTrackingConsent step for step: old value read from the
                // cache, write, then the gated log.
                val oldValue = consentState.value.featureUsageEnabled
                analyticsConsent.setFeatureUsageEnabled(enabled)
                if (consentState.value.analyticsEnabled) {
                    analyticsManager.logSettingChanged("feature_usage_consent", oldValue.toString(), enabled.toString(), "settings_screen")
                }
                Timber.d("Feature usage consent updated: $enabled")
            } catch (exception: Exception) {
                Timber.e(exception, "Failed to update feature usage consent")
            }
        }
    }

    fun updatePerformanceTrackingConsent(enabled: Boolean) {
        viewModelScope.launch {
            try {
                // Example: with analytics enabled and performance tracking cached as true, turning
                // it off logs "true" then "false". With analytics disabled, the write still
                // happens but nothing is logged.
                val oldValue = consentState.value.performanceTrackingEnabled
                analyticsConsent.setPerformanceTrackingEnabled(enabled)
                if (consentState.value.analyticsEnabled) {
                    analyticsManager.logSettingChanged("performance_tracking_consent", oldValue.toString(), enabled.toString(), "settings_screen")
                }
                Timber.d("Performance tracking consent updated: $enabled")
            } catch (exception: Exception) {
                Timber.e(exception, "Failed to update performance tracking consent")
            }
        }
    }

    fun updateErrorReportingConsent(enabled: Boolean) {
        viewModelScope.launch {
            try {
                // The gate reads analyticsEnabled from the cached consentState after the write,
                // not from the store.
                val oldValue = consentState.value.errorReportingEnabled
                analyticsConsent.setErrorReportingEnabled(enabled)
                if (consentState.value.analyticsEnabled) {
                    analyticsManager.logSettingChanged("error_reporting_consent", oldValue.toString(), enabled.toString(), "settings_screen")
                }
                Timber.d("Error reporting consent updated: $enabled")
            } catch (exception: Exception) {
                Timber.e(exception, "Failed to update error reporting consent")
            }
        }
    }

    fun updateUserPropertiesConsent(enabled: Boolean) {
        viewModelScope.launch {
            try {
                // A failure here, as in the other sub-consent setters, only reaches Timber.
                val oldValue = consentState.value.userPropertiesEnabled
                analyticsConsent.setUserPropertiesEnabled(enabled)
                if (consentState.value.analyticsEnabled) {
                    analyticsManager.logSettingChanged("user_properties_consent", oldValue.toString(), enabled.toString(), "settings_screen")
                }
                Timber.d("User properties consent updated: $enabled")
            } catch (exception: Exception) {
                Timber.e(exception, "Failed to update user properties consent")
            }
        }
    }

    fun acknowledgeConsent() {
        viewModelScope.launch {
            try {
                // A failure is only logged and never sets uiState.error.
                analyticsConsent.markConsentAcknowledged()
                Timber.d("Analytics consent acknowledged")
            } catch (exception: Exception) {
                Timber.e(exception, "Failed to mark consent acknowledged")
            }
        }
    }

    // ========== Dialogs ==========

    fun showThemeDialog() {
        // Each show and hide pair toggles its own flag, so several dialog flags can be true at
        // once; which one to display is decided by the screen.
        _uiState.value = _uiState.value.copy(showThemeDialog = true)
    }

    fun hideThemeDialog() {
        _uiState.value = _uiState.value.copy(showThemeDialog = false)
    }

    fun showLanguageDialog() {
        _uiState.value = _uiState.value.copy(showLanguageDialog = true)
    }

    fun hideLanguageDialog() {
        _uiState.value = _uiState.value.copy(showLanguageDialog = false)
    }

    fun showUILanguageDialog() {
        _uiState.value = _uiState.value.copy(showUILanguageDialog = true)
    }

    fun hideUILanguageDialog() {
        _uiState.value = _uiState.value.copy(showUILanguageDialog = false)
    }

    fun showTextSizeDialog() {
        _uiState.value = _uiState.value.copy(showTextSizeDialog = true)
    }

    fun hideTextSizeDialog() {
        _uiState.value = _uiState.value.copy(showTextSizeDialog = false)
    }

    fun showAnalyticsTransparencyDialog() {
        _uiState.value = _uiState.value.copy(showAnalyticsTransparencyDialog = true)
    }

    fun hideAnalyticsTransparencyDialog() {
        _uiState.value = _uiState.value.copy(showAnalyticsTransparencyDialog = false)
    }

    fun showAnalyticsConsentDialog() {
        _uiState.value = _uiState.value.copy(showAnalyticsConsentDialog = true)
    }

    fun hideAnalyticsConsentDialog() {
        _uiState.value = _uiState.value.copy(showAnalyticsConsentDialog = false)
    }

    fun showModelManagementDialog() {
        _uiState.value = _uiState.value.copy(showModelManagementDialog = true)
    }

    fun hideModelManagementDialog() {
        _uiState.value = _uiState.value.copy(showModelManagementDialog = false)
    }

    fun showModelChangeRestartDialog(modelName: String) {
        // Stores the name in the same copy as the flag, so no observer sees the flag set without
        // its name.
        _uiState.value =
            _uiState.value.copy(
                showModelChangeRestartDialog = true,
                changedModelName = modelName,
            )
    }

    fun hideModelChangeRestartDialog() {
        // Clears the name together with the flag, so a later dialog cannot show a stale model
        // name.
        _uiState.value =
            _uiState.value.copy(
                showModelChangeRestartDialog = false,
                changedModelName = null,
            )
    }
}

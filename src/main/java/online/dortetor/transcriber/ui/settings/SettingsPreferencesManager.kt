package online.dortetor.transcriber.ui.settings

import android.content.Context

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey

import java.io.IOException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

import online.dortetor.transcriber.envelope.BuiltInEnvelopes
import online.dortetor.transcriber.envelope.EnvelopeIds
import online.dortetor.transcriber.streaming.TermRule
import online.dortetor.transcriber.streaming.UserTermRules
import online.dortetor.transcriber.ui.theme.ThemeMode

import timber.log.Timber

/**
 * DataStore-based preferences manager for app settings.
 */
class SettingsPreferencesManager(private val context: Context) {

    // Settings flow - maps the stored preferences into one AppSettings object
    val settingsFlow: Flow<AppSettings> = context.settingsDataStore.data
        .catch { e ->
            if (e is IOException) {
                // A read failure here is logged and replaced with empty preferences, so the
                // collector receives an AppSettings built entirely from the defaults below instead
                // of the flow terminating.
                Timber.e(e, "Error reading settings preferences")
                emit(emptyPreferences())
            } else {
                // Only IOException is recovered; any other failure still reaches whoever collects
                // this flow.
                throw e
            }
        }
        .map { preferences ->
            AppSettings(
                themeMode = preferences[THEME_MODE_KEY]?.let { ThemeMode.valueOf(it) } ?: ThemeMode.SYSTEM,
                enableDynamicColor = preferences[DYNAMIC_COLOR_KEY] ?: true,
                textSizeScale = preferences[TEXT_SIZE_SCALE_KEY] ?: DEFAULT_TEXT_SIZE_SCALE,
                languageCode = preferences[LANGUAGE_CODE_KEY] ?: "",
                countryCode = preferences[COUNTRY_CODE_KEY] ?: "",
                transcriptionLanguageCode = preferences[TRANSCRIPTION_LANGUAGE_CODE_KEY] ?: "",
                transcriptionCountryCode = preferences[TRANSCRIPTION_COUNTRY_CODE_KEY] ?: "",
                selectedModelName = preferences[SELECTED_MODEL_NAME_KEY] ?: DEFAULT_MODEL_NAME,
                ttsSpeed = preferences[TTS_SPEED_KEY] ?: DEFAULT_TTS_SPEED,
                enableFloatingBubble = preferences[FLOATING_BUBBLE_KEY] ?: false,
                enableShakeToRecord = preferences[SHAKE_TO_RECORD_KEY] ?: false,
                enableNerdMode = preferences[NERD_MODE_KEY] ?: false,
                defaultEnvelopeId = preferences[DEFAULT_ENVELOPE_ID_KEY] ?: EnvelopeIds.DEFAULT,
                enabledEnvelopeIds = preferences[ENABLED_ENVELOPE_IDS_KEY]
                    ?: BuiltInEnvelopes.all.filter { it.enabled }.map { it.id }.toSet(),
                customEnvelopesJson = preferences[CUSTOM_ENVELOPES_KEY] ?: "",
            )
        }

    // Streaming transcription flow
    val streamingTranscriptionFlow: Flow<Boolean> = context.settingsDataStore.data
        .catch { e ->
            if (e is IOException) {
                // An IOException yields empty preferences, so this falls back to streamingDefault,
                // which depends on the device's core count rather than being a fixed false.
                emit(emptyPreferences())
            } else {
                throw e
            }
        }
        .map { preferences ->
            preferences[STREAMING_TRANSCRIPTION_KEY] ?: streamingDefault
        }

    // Floating bubble flow
    val floatingBubbleFlow: Flow<Boolean> = context.settingsDataStore.data
        .catch { e ->
            if (e is IOException) emit(emptyPreferences())
            else throw e
        }
        .map { preferences -> preferences[FLOATING_BUBBLE_KEY] ?: false }

    // Shake-to-record flow
    val shakeToRecordFlow: Flow<Boolean> = context.settingsDataStore.data
        .catch { e ->
            if (e is IOException) emit(emptyPreferences())
            else throw e
        }
        .map { preferences -> preferences[SHAKE_TO_RECORD_KEY] ?: false }

    // Nerd mode flow
    val nerdModeFlow: Flow<Boolean> = context.settingsDataStore.data
        .catch { e ->
            if (e is IOException) emit(emptyPreferences())
            else throw e
        }
        .map { preferences -> preferences[NERD_MODE_KEY] ?: false }

    /**
     * Like the other single-value flows, this reads the same DataStore, so it emits whenever any
     * setting changes, not only this key.
     */
    val defaultEnvelopeIdFlow: Flow<String> = context.settingsDataStore.data
        .catch { e -> if (e is IOException) emit(emptyPreferences()) else throw e }
        .map { prefs -> prefs[DEFAULT_ENVELOPE_ID_KEY] ?: EnvelopeIds.DEFAULT }

    /**
     * An absent key gives the catalog's default ids, but a stored empty set is returned as empty.
     * Clearing every envelope therefore does not restore the defaults.
     */
    val enabledEnvelopeIdsFlow: Flow<Set<String>> = context.settingsDataStore.data
        .catch { e -> if (e is IOException) emit(emptyPreferences()) else throw e }
        .map { prefs ->
            prefs[ENABLED_ENVELOPE_IDS_KEY] ?: BuiltInEnvelopes.all.filter { it.enabled }.map { it.id }.toSet()
        }

    val customEnvelopesJsonFlow: Flow<String> = context.settingsDataStore.data
        .catch { e -> if (e is IOException) emit(emptyPreferences()) else throw e }
        .map { prefs -> prefs[CUSTOM_ENVELOPES_KEY] ?: "" }

    /** User-defined term rules. */
    val termRulesFlow: Flow<List<TermRule>> = context.settingsDataStore.data
        .catch { e ->
            if (e is IOException) emit(emptyPreferences())
            else throw e
        }
        .map { preferences ->
            UserTermRules.decode(preferences[TERM_RULES_KEY])
        }

    // Get current language code once
    suspend fun getCurrentLanguageCode(): String {
        // A stored empty string is treated the same as a missing key. Both resolve to
        // SupportedLanguage.default.code, so callers never get "" from here.
        return try {
            context.settingsDataStore.data
                .map { (it[LANGUAGE_CODE_KEY] ?: "").ifEmpty { SupportedLanguage.default.code } }
                .first()
        } catch (e: Exception) {
            Timber.e(e, "LANGUAGE_SWITCH: Error getting current language code")
            android.util.Log.e("LANGUAGE_SWITCH", "SettingsPreferencesManager: Error getting current language code", e)
            SupportedLanguage.default.code
        }
    }

    // Get selected model name once
    suspend fun getSelectedModelName(): String {
        return try {
            val modelName = context.settingsDataStore.data
                .map { it[SELECTED_MODEL_NAME_KEY] ?: DEFAULT_MODEL_NAME }
                .first()
            android.util.Log.d("MODEL_SELECTION", "SettingsPreferencesManager: getSelectedModelName() returning: $modelName")
            modelName
        } catch (e: Exception) {
            Timber.e(e, "Error getting selected model name")
            android.util.Log.d("MODEL_SELECTION", "SettingsPreferencesManager: getSelectedModelName() error, returning default: $DEFAULT_MODEL_NAME")
            DEFAULT_MODEL_NAME
        }
    }

    /** Current user term rules, read once. */
    suspend fun getTermRules(): List<TermRule> {
        return try {
            // termRulesFlow already maps an IOException to empty preferences, which means decode
            // receives null. This catch handles failures that get past that point, including any
            // thrown by decode.
            termRulesFlow.first()
        } catch (e: Exception) {
            Timber.e(e, "Error reading term rules")
            emptyList()
        }
    }

    // Get TTS speed once
    suspend fun getTtsSpeed(): Float {
        return try {
            context.settingsDataStore.data
                .map { it[TTS_SPEED_KEY] ?: DEFAULT_TTS_SPEED }
                .first()
        } catch (e: Exception) {
            Timber.e(e, "Error getting TTS speed")
            DEFAULT_TTS_SPEED
        }
    }

    // Reset all app settings to defaults
    suspend fun resetToDefaults() {
        try {
            // Only the three keys written below are overwritten. Floating bubble, nerd mode,
            // envelope ids, custom envelopes and term rules are also left as they are, along with
            // the keys listed in the note.
            context.settingsDataStore.edit { preferences ->
                preferences[THEME_MODE_KEY] = ThemeMode.SYSTEM.name
                preferences[DYNAMIC_COLOR_KEY] = true
                preferences[TEXT_SIZE_SCALE_KEY] = DEFAULT_TEXT_SIZE_SCALE
                // Note:
                // - UI language (LANGUAGE_CODE_KEY, COUNTRY_CODE_KEY) is preserved on reset
                // - Transcription language (TRANSCRIPTION_LANGUAGE_CODE_KEY, TRANSCRIPTION_COUNTRY_CODE_KEY) is preserved on reset
                // - Selected model name (SELECTED_MODEL_NAME_KEY) is preserved on reset
                // - Shake-to-record (SHAKE_TO_RECORD_KEY) is preserved on reset
                // - TTS speed (TTS_SPEED_KEY) is preserved on reset
                // - Streaming transcription (STREAMING_TRANSCRIPTION_KEY) is preserved on reset
            }
            Timber.d("App settings reset to defaults")
        } catch (e: Exception) {
            Timber.e(e, "Error resetting app settings")
        }
    }

    // Save settings
    suspend fun saveSettings(settings: AppSettings) {
        try {
            // Every field is written inside a single edit, so readers see either the old values or
            // the new ones, never a mix. Streaming transcription and term rules are not part of
            // AppSettings, and this leaves them untouched.
            context.settingsDataStore.edit { preferences ->
                preferences[THEME_MODE_KEY] = settings.themeMode.name
                preferences[DYNAMIC_COLOR_KEY] = settings.enableDynamicColor
                preferences[TEXT_SIZE_SCALE_KEY] = settings.textSizeScale
                // An empty languageCode is stored as "", which getCurrentLanguageCode reads back
                // as the default language.
                preferences[LANGUAGE_CODE_KEY] = settings.languageCode
                preferences[COUNTRY_CODE_KEY] = settings.countryCode
                preferences[TRANSCRIPTION_LANGUAGE_CODE_KEY] = settings.transcriptionLanguageCode
                preferences[TRANSCRIPTION_COUNTRY_CODE_KEY] = settings.transcriptionCountryCode
                preferences[SELECTED_MODEL_NAME_KEY] = settings.selectedModelName
                preferences[TTS_SPEED_KEY] = settings.ttsSpeed
                preferences[FLOATING_BUBBLE_KEY] = settings.enableFloatingBubble
                preferences[SHAKE_TO_RECORD_KEY] = settings.enableShakeToRecord
                preferences[NERD_MODE_KEY] = settings.enableNerdMode
                preferences[DEFAULT_ENVELOPE_ID_KEY] = settings.defaultEnvelopeId
                preferences[ENABLED_ENVELOPE_IDS_KEY] = settings.enabledEnvelopeIds
                preferences[CUSTOM_ENVELOPES_KEY] = settings.customEnvelopesJson
            }
            Timber.d("App settings saved: $settings")
        } catch (e: Exception) {
            Timber.e(e, "Error saving app settings")
        }
    }

    /**
     * Like every setter here, a failed write is only logged. The caller gets no signal and the
     * previous value stays in place.
     */
    suspend fun setCustomEnvelopesJson(json: String) {
        try {
            context.settingsDataStore.edit { preferences ->
                preferences[CUSTOM_ENVELOPES_KEY] = json
            }
        } catch (e: Exception) {
            Timber.e(e, "Error setting custom envelopes")
        }
    }

    suspend fun setDefaultEnvelopeId(id: String) {
        try {
            context.settingsDataStore.edit { preferences ->
                preferences[DEFAULT_ENVELOPE_ID_KEY] = id
            }
        } catch (e: Exception) {
            Timber.e(e, "Error setting default envelope")
        }
    }

    /**
     * Storing an empty set is different from removing the key: enabledEnvelopeIdsFlow will then
     * emit an empty set rather than the catalog defaults.
     */
    suspend fun setEnabledEnvelopeIds(ids: Set<String>) {
        try {
            context.settingsDataStore.edit { preferences ->
                preferences[ENABLED_ENVELOPE_IDS_KEY] = ids
            }
        } catch (e: Exception) {
            Timber.e(e, "Error setting enabled envelopes")
        }
    }

    suspend fun setFloatingBubbleEnabled(enabled: Boolean) {
        try {
            context.settingsDataStore.edit { preferences ->
                preferences[FLOATING_BUBBLE_KEY] = enabled
            }
            Timber.d("Floating bubble updated: $enabled")
        } catch (e: Exception) {
            Timber.e(e, "Error setting floating bubble")
        }
    }

    suspend fun setShakeToRecordEnabled(enabled: Boolean) {
        try {
            context.settingsDataStore.edit { preferences ->
                preferences[SHAKE_TO_RECORD_KEY] = enabled
            }
            Timber.d("Shake-to-record updated: $enabled")
        } catch (e: Exception) {
            Timber.e(e, "Error setting shake-to-record")
        }
    }

    suspend fun setNerdModeEnabled(enabled: Boolean) {
        try {
            context.settingsDataStore.edit { preferences ->
                preferences[NERD_MODE_KEY] = enabled
            }
            Timber.d("Nerd mode updated: $enabled")
        } catch (e: Exception) {
            Timber.e(e, "Error setting nerd mode")
        }
    }

    /** Persists the user's term rules, encoded as a string set. */
    suspend fun setTermRules(rules: List<TermRule>) {
        try {
            // Encoding happens before the edit, so if it throws, nothing is written and the stored
            // rules stay as they were.
            val encoded = UserTermRules.encode(rules)
            context.settingsDataStore.edit { preferences ->
                preferences[TERM_RULES_KEY] = encoded
            }
            // This logs the number of encoded entries, not their content.
            Timber.d("Term rules updated: ${encoded.size}")
        } catch (e: Exception) {
            Timber.e(e, "Error setting term rules")
        }
    }

    suspend fun setSelectedModelName(modelName: String) {
        try {
            android.util.Log.d("MODEL_SELECTION", "SettingsPreferencesManager: setSelectedModelName() called with: $modelName")
            context.settingsDataStore.edit { preferences ->
                preferences[SELECTED_MODEL_NAME_KEY] = modelName
            }
            Timber.d("Selected model name updated: $modelName")
        } catch (e: Exception) {
            Timber.e(e, "Error setting selected model name")
        }
    }

    suspend fun setTtsSpeed(speed: Float) {
        try {
            context.settingsDataStore.edit { preferences ->
                preferences[TTS_SPEED_KEY] = speed
            }
            Timber.d("TTS speed updated: $speed")
        } catch (e: Exception) {
            Timber.e(e, "Error setting TTS speed")
        }
    }

    // Update dynamic color
    suspend fun updateDynamicColor(enabled: Boolean) {
        try {
            context.settingsDataStore.edit { preferences ->
                preferences[DYNAMIC_COLOR_KEY] = enabled
            }
            Timber.d("Dynamic color updated: $enabled")
        } catch (e: Exception) {
            Timber.e(e, "Error updating dynamic color")
        }
    }

    // Update language code and country code
    suspend fun updateLanguage(languageCode: String, countryCode: String = "") {
        try {
            Timber.d("LANGUAGE_SWITCH: Updating DataStore with language: $languageCode")
            android.util.Log.d("LANGUAGE_SWITCH", "SettingsPreferencesManager: Updating DataStore with language: $languageCode")
            // Language and country go into one edit, so a reader never sees the new language
            // paired with the old country. Because countryCode defaults to "", a call without it
            // clears any previously stored country.
            context.settingsDataStore.edit { preferences ->
                preferences[LANGUAGE_CODE_KEY] = languageCode
                preferences[COUNTRY_CODE_KEY] = countryCode
            }
            Timber.d("LANGUAGE_SWITCH: UI Language updated in DataStore: $languageCode-$countryCode")
            android.util.Log.d("LANGUAGE_SWITCH", "SettingsPreferencesManager: UI Language updated in DataStore: $languageCode-$countryCode")
        } catch (e: Exception) {
            Timber.e(e, "LANGUAGE_SWITCH: Error updating UI language in DataStore")
            android.util.Log.e("LANGUAGE_SWITCH", "SettingsPreferencesManager: Error updating UI language in DataStore", e)
        }
    }

    // Update transcription language
    suspend fun updateTranscriptionLanguage(languageCode: String, countryCode: String = "") {
        try {
            // This follows the same single-edit rule as updateLanguage, and an omitted countryCode
            // also overwrites the stored one with "".
            context.settingsDataStore.edit { preferences ->
                preferences[TRANSCRIPTION_LANGUAGE_CODE_KEY] = languageCode
                preferences[TRANSCRIPTION_COUNTRY_CODE_KEY] = countryCode
            }
            Timber.d("Transcription language updated: $languageCode-$countryCode")
        } catch (e: Exception) {
            Timber.e(e, "Error updating transcription language")
        }
    }

    // Update text size scale
    suspend fun updateTextSizeScale(scale: Float) {
        try {
            context.settingsDataStore.edit { preferences ->
                preferences[TEXT_SIZE_SCALE_KEY] = scale
            }
            Timber.d("Text size scale updated: $scale")
        } catch (e: Exception) {
            Timber.e(e, "Error updating text size scale")
        }
    }

    // Update theme mode
    suspend fun updateThemeMode(themeMode: ThemeMode) {
        try {
            context.settingsDataStore.edit { preferences ->
                preferences[THEME_MODE_KEY] = themeMode.name
            }
            Timber.d("Theme mode updated: $themeMode")
        } catch (e: Exception) {
            Timber.e(e, "Error updating theme mode")
        }
    }

    // Update streaming transcription
    suspend fun setStreamingTranscriptionEnabled(enabled: Boolean) {
        try {
            context.settingsDataStore.edit { preferences ->
                preferences[STREAMING_TRANSCRIPTION_KEY] = enabled
            }
            Timber.d("Streaming transcription updated: $enabled")
        } catch (e: Exception) {
            Timber.e(e, "Error setting streaming transcription")
        }
    }

    companion object {
        /**
         * This is returned both when no model has been chosen and when reading the selection
         * fails.
         */
        private const val DEFAULT_MODEL_NAME = "tiny"
        private const val DEFAULT_TEXT_SIZE_SCALE = 1.0f
        private const val DEFAULT_TTS_SPEED = 1.0f
        /**
         * This is a threshold on availableProcessors(). For example, 8 cores gives
         * streamingDefault = true, 6 gives true, and 4 gives false.
         */
        private const val STREAMING_MIN_CORES = 6

        /**
         * These strings are the names the values are stored under. Changing one makes previously
         * saved values unreachable, and the reader falls back to the default.
         */
        private val THEME_MODE_KEY = stringPreferencesKey("theme_mode")
        private val DYNAMIC_COLOR_KEY = booleanPreferencesKey("dynamic_color")
        private val TEXT_SIZE_SCALE_KEY = floatPreferencesKey("text_size_scale")
        private val LANGUAGE_CODE_KEY = stringPreferencesKey("language_code")
        private val COUNTRY_CODE_KEY = stringPreferencesKey("country_code")
        private val TRANSCRIPTION_LANGUAGE_CODE_KEY = stringPreferencesKey("transcription_language_code")
        private val TRANSCRIPTION_COUNTRY_CODE_KEY = stringPreferencesKey("transcription_country_code")
        private val SELECTED_MODEL_NAME_KEY = stringPreferencesKey("selected_model_name")
        private val TTS_SPEED_KEY = floatPreferencesKey("tts_speed")
        private val FLOATING_BUBBLE_KEY = booleanPreferencesKey("floating_bubble_enabled")
        private val SHAKE_TO_RECORD_KEY = booleanPreferencesKey("shake_to_record_enabled")
        private val STREAMING_TRANSCRIPTION_KEY = booleanPreferencesKey("streaming_transcription_enabled")
        private val NERD_MODE_KEY = booleanPreferencesKey("nerd_mode_enabled")
        private val DEFAULT_ENVELOPE_ID_KEY = stringPreferencesKey("default_envelope_id")
        /**
         * A string-set key keeps each id once, so duplicate ids passed to setEnabledEnvelopeIds
         * collapse to one entry.
         */
        private val ENABLED_ENVELOPE_IDS_KEY = stringSetPreferencesKey("enabled_envelope_ids")
        private val CUSTOM_ENVELOPES_KEY = stringPreferencesKey("custom_envelopes_json")
        /**
         * Term rules are stored as a set of encoded strings, so two rules that encode to the same
         * string are kept only once.
         */
        private val TERM_RULES_KEY = stringSetPreferencesKey("user_term_rules")

        /** Streaming is on by default only on devices with at least [STREAMING_MIN_CORES] cores. */
        val streamingDefault: Boolean
            get() = Runtime.getRuntime().availableProcessors() >= STREAMING_MIN_CORES
    }
}

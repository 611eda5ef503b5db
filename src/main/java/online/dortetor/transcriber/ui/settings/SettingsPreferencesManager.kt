/*
 * Persists the app's settings in a Preferences DataStore named "app_settings" and shows them to
 * the rest of the app as flows, one-shot suspend reads and per-key suspend writers. Every flow is
 * built on the same DataStore data stream. Each one turns an IOException into empty preferences,
 * so every field falls back to its default, and rethrows any other error. Every writer runs one
 * edit transaction, then logs and swallows any exception, so callers cannot tell whether a write
 * failed. Two composable extensions at the end map language and text-size enum constants to
 * localized string resources.
 */
package online.dortetor.transcriber.ui.settings

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import java.io.IOException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

import online.dortetor.transcriber.R
import online.dortetor.transcriber.envelope.BuiltInEnvelopes
import online.dortetor.transcriber.envelope.EnvelopeIds
import online.dortetor.transcriber.streaming.TermRule
import online.dortetor.transcriber.streaming.UserTermRules
import online.dortetor.transcriber.ui.theme.ThemeMode

import timber.log.Timber

/**
 * Extension property for the settings DataStore instance.
 * Using Preferences DataStore for type-safe, async key-value storage.
 */
private val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "app_settings")

/**
 * DataStore-based preferences manager for app settings.
 */
class SettingsPreferencesManager(private val context: Context) {

    // Settings flow - maps the stored preferences into one AppSettings object
    val settingsFlow: Flow<AppSettings> = context.settingsDataStore.data
        .catch { e ->
            if (e is IOException) {
                // A read failure is logged here and then replaced by empty preferences. catch ends
                // the upstream, so this default-filled value is the last value that collection
                // receives.
                Timber.e(e, "Error reading settings preferences")
                // With empty preferences every lookup below is null, so the AppSettings built from
                // it holds only default values, for example AUTO theme and "tiny" model.
                emit(emptyPreferences())
            } else {
                // Errors other than IOException reach the collector. map runs downstream of catch,
                // so a stored theme name that matches no ThemeMode constant makes valueOf throw
                // there and is not caught here either.
                throw e
            }
        }
        .map { preferences ->
            AppSettings(
                themeMode = preferences[THEME_MODE_KEY]?.let { ThemeMode.valueOf(it) } ?: ThemeMode.AUTO,
                dynamicColor = preferences[DYNAMIC_COLOR_KEY] ?: true,
                textSizeScale = preferences[TEXT_SIZE_SCALE_KEY] ?: DEFAULT_TEXT_SIZE_SCALE,
                languageCode = preferences[LANGUAGE_CODE_KEY] ?: "",
                countryCode = preferences[COUNTRY_CODE_KEY] ?: "",
                transcriptionLanguageCode = preferences[TRANSCRIPTION_LANGUAGE_CODE_KEY] ?: SupportedLanguage.getDefault().code,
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
                // Unlike settingsFlow, this branch does not log. The default comes from
                // streamingDefault, which counts processors again each time map runs.
                emit(emptyPreferences())
            } else {
                // Only IOException is turned into defaults. Every other exception ends the flow
                // for its collector.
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

    // Uses the same fallback as settingsFlow, so both give the same id when the key is missing.
    val defaultEnvelopeIdFlow: Flow<String> = context.settingsDataStore.data
        .catch { e -> if (e is IOException) emit(emptyPreferences()) else throw e }
        .map { prefs -> prefs[DEFAULT_ENVELOPE_ID_KEY] ?: EnvelopeIds.DEFAULT }

    // Only a missing key falls back to the ids of the built-in envelopes whose enabled flag is
    // true. A stored empty set is returned as empty, so the user can turn every envelope off.
    val enabledEnvelopeIdsFlow: Flow<Set<String>> = context.settingsDataStore.data
        .catch { e -> if (e is IOException) emit(emptyPreferences()) else throw e }
        .map { prefs ->
            prefs[ENABLED_ENVELOPE_IDS_KEY] ?: BuiltInEnvelopes.all.filter { it.enabled }.map { it.id }.toSet()
        }

    // A missing key gives "", the same default settingsFlow uses. Nothing here parses or checks
    // the JSON.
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
            UserTermRules.decode(preferences[TERM_RULES_KEY].orEmpty())
        }

    // Get current language code once
    suspend fun getCurrentLanguageCode(): String {
        // A stored empty string is treated the same as a missing key. Both resolve to
        // SupportedLanguage.getDefault().code, so callers never get "" from here.
        return try {
            // first() takes one snapshot and stops collecting. There is no catch operator on this
            // chain, so an IOException also lands in the catch block below. A stored "de" returns
            // "de", while a missing key or a stored "" returns the default code.
            context.settingsDataStore.data
                .map { (it[LANGUAGE_CODE_KEY] ?: "").ifEmpty { SupportedLanguage.getDefault().code } }
                .first()
        } catch (e: Exception) {
            // The error is logged under the LANGUAGE_SWITCH tag through both Timber and
            // android.util.Log, so it shows in logcat even when no Timber tree is planted.
            Timber.e(e, "LANGUAGE_SWITCH: Error getting current language code")
            android.util.Log.e("LANGUAGE_SWITCH", "SettingsPreferencesManager: Error getting current language code", e)
            // Any failure resolves to the same default as a missing key, so this method never
            // throws.
            SupportedLanguage.getDefault().code
        }
    }

    // Get selected model name once
    suspend fun getSelectedModelName(): String {
        // A stored empty model name is returned as "", because there is no ifEmpty step as in
        // getCurrentLanguageCode. Only a missing key gives "tiny".
        return try {
            val modelName = context.settingsDataStore.data
                .map { it[SELECTED_MODEL_NAME_KEY] ?: DEFAULT_MODEL_NAME }
                .first()
            // Logged under the MODEL_SELECTION tag, together with the setter's log, to follow
            // model changes.
            android.util.Log.d("MODEL_SELECTION", "SettingsPreferencesManager: getSelectedModelName() returning: $modelName")
            modelName
        } catch (e: Exception) {
            // Any exception during the read falls back to "tiny", the same as a missing key.
            Timber.e(e, "Error getting selected model name")
            android.util.Log.d("MODEL_SELECTION", "SettingsPreferencesManager: getSelectedModelName() error, returning default: $DEFAULT_MODEL_NAME")
            DEFAULT_MODEL_NAME
        }
    }

    /** Current user term rules, read once. */
    suspend fun getTermRules(): List<TermRule> {
        // Reuses termRulesFlow, which already turns an IOException into an empty set, so decode
        // then receives an empty set.
        return try {
            // An exception thrown by UserTermRules.decode, or any other error in the flow, reaches
            // the catch below.
            termRulesFlow.first()
        } catch (e: Exception) {
            Timber.e(e, "Error reading term rules")
            // On failure callers get no rules instead of an exception.
            emptyList()
        }
    }

    // Get TTS speed once
    suspend fun getTtsSpeed(): Float {
        // Returns the stored speed as it is, with no range check. A missing key gives 1.0f.
        return try {
            context.settingsDataStore.data
                .map { it[TTS_SPEED_KEY] ?: DEFAULT_TTS_SPEED }
                .first()
        } catch (e: Exception) {
            Timber.e(e, "Error getting TTS speed")
            // A failed read gives the same 1.0f as a missing key.
            DEFAULT_TTS_SPEED
        }
    }

    // Reset all app settings to defaults
    suspend fun resetToDefaults() {
        try {
            // The reset writes only three keys in one transaction. Besides the keys listed in the
            // note, floating bubble, nerd mode, the envelope keys and the term rules also keep
            // their values.
            context.settingsDataStore.edit { preferences ->
                preferences[THEME_MODE_KEY] = ThemeMode.AUTO.name
                // Writes the same values settingsFlow uses as defaults, so a reset looks the same
                // to readers as a fresh install for these keys.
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
            // This is logged only after edit returns, that is, after the write has finished.
            Timber.d("App settings reset to defaults")
        } catch (e: Exception) {
            // The exception is swallowed, so a failed reset leaves the old values in place without
            // telling the caller.
            Timber.e(e, "Error resetting app settings")
        }
    }

    // Save settings
    suspend fun saveSettings(settings: AppSettings) {
        // Writes all 15 AppSettings fields in one transaction, so collectors see either the old
        // set or the new one and never a mix. The streaming and term-rule keys are not part of
        // AppSettings and are left as they are.
        try {
            // Each field is written even when it equals its default, so after a save none of these
            // keys is missing any more.
            context.settingsDataStore.edit { preferences ->
                preferences[THEME_MODE_KEY] = settings.themeMode.name
                preferences[DYNAMIC_COLOR_KEY] = settings.dynamicColor
                preferences[TEXT_SIZE_SCALE_KEY] = settings.textSizeScale
                // An empty languageCode is written as "". settingsFlow then returns "", while
                // getCurrentLanguageCode maps it to the default code.
                preferences[LANGUAGE_CODE_KEY] = settings.languageCode
                preferences[COUNTRY_CODE_KEY] = settings.countryCode
                preferences[TRANSCRIPTION_LANGUAGE_CODE_KEY] = settings.transcriptionLanguageCode
                preferences[TRANSCRIPTION_COUNTRY_CODE_KEY] = settings.transcriptionCountryCode
                // Overwrites the model with whatever the AppSettings holds, including "" if the
                // caller left it blank.
                preferences[SELECTED_MODEL_NAME_KEY] = settings.selectedModelName
                preferences[TTS_SPEED_KEY] = settings.ttsSpeed
                preferences[FLOATING_BUBBLE_KEY] = settings.enableFloatingBubble
                preferences[SHAKE_TO_RECORD_KEY] = settings.enableShakeToRecord
                preferences[NERD_MODE_KEY] = settings.enableNerdMode
                preferences[DEFAULT_ENVELOPE_ID_KEY] = settings.defaultEnvelopeId
                // Once written, even an empty set is present, so the built-in fallback in
                // enabledEnvelopeIdsFlow no longer applies.
                preferences[ENABLED_ENVELOPE_IDS_KEY] = settings.enabledEnvelopeIds
                // The JSON is written verbatim, without parsing or validation.
                preferences[CUSTOM_ENVELOPES_KEY] = settings.customEnvelopesJson
            }
            // Logs the whole settings object through its toString.
            Timber.d("App settings saved: $settings")
        } catch (e: Exception) {
            // Errors are only logged. The caller cannot tell that the save failed.
            Timber.e(e, "Error saving app settings")
        }
    }

    // Replaces the stored custom-envelope JSON in full. An empty string makes the key read the
    // same as a missing one.
    suspend fun setCustomEnvelopesJson(json: String) {
        try {
            context.settingsDataStore.edit { preferences ->
                preferences[CUSTOM_ENVELOPES_KEY] = json
            }
        } catch (e: Exception) {
            Timber.e(e, "Error setting custom envelopes")
        }
    }

    // The id is not checked against the enabled set or the built-in envelopes here.
    suspend fun setDefaultEnvelopeId(id: String) {
        try {
            context.settingsDataStore.edit { preferences ->
                preferences[DEFAULT_ENVELOPE_ID_KEY] = id
            }
        } catch (e: Exception) {
            Timber.e(e, "Error setting default envelope")
        }
    }

    // Replaces the whole set. It does not merge with the stored ids, so callers must pass the
    // complete set they want.
    suspend fun setEnabledEnvelopeIds(ids: Set<String>) {
        try {
            context.settingsDataStore.edit { preferences ->
                preferences[ENABLED_ENVELOPE_IDS_KEY] = ids
            }
        } catch (e: Exception) {
            Timber.e(e, "Error setting enabled envelopes")
        }
    }

    // Each toggle setter below writes a single boolean key, so readers of that key's own flow get
    // a new value.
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

    // Changes only the shake key and leaves settingsFlow's other fields as they are.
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

    // Writes the key that nerdModeFlow and settingsFlow both read.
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
        // Encoding runs inside the try, so if encode throws, the error is logged and nothing is
        // written.
        try {
            // The result goes into a string-set key, so two rules that encode to the same string
            // are stored once.
            val encoded = UserTermRules.encode(rules)
            context.settingsDataStore.edit { preferences ->
                preferences[TERM_RULES_KEY] = encoded
            }
            // Logs the number of encoded strings, which can be lower than rules.size when
            // encodings repeat.
            Timber.d("Term rules updated: ${encoded.size}")
        } catch (e: Exception) {
            Timber.e(e, "Error setting term rules")
        }
    }

    suspend fun setSelectedModelName(modelName: String) {
        try {
            // Logged before the write, so this line appears even when the edit then fails.
            android.util.Log.d("MODEL_SELECTION", "SettingsPreferencesManager: setSelectedModelName() called with: $modelName")
            context.settingsDataStore.edit { preferences ->
                preferences[SELECTED_MODEL_NAME_KEY] = modelName
            }
            Timber.d("Selected model name updated: $modelName")
        } catch (e: Exception) {
            Timber.e(e, "Error setting selected model name")
        }
    }

    // The speed is stored without a range check. getTtsSpeed and settingsFlow return whatever was
    // written.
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
        // Writes only the dynamic-color key. Theme mode is stored separately.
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
        // Language and country are written in one transaction, so readers never see a new language
        // with an old country.
        try {
            Timber.d("LANGUAGE_SWITCH: Updating DataStore with language: $languageCode")
            android.util.Log.d("LANGUAGE_SWITCH", "SettingsPreferencesManager: Updating DataStore with language: $languageCode")
            context.settingsDataStore.edit { preferences ->
                preferences[LANGUAGE_CODE_KEY] = languageCode
                // Leaving countryCode out writes "", which clears any country stored before. It
                // does not keep it.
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
            // Writes the transcription pair only. The UI language keys are left as they are.
            context.settingsDataStore.edit { preferences ->
                preferences[TRANSCRIPTION_LANGUAGE_CODE_KEY] = languageCode
                // As in updateLanguage, the default "" clears a country stored earlier.
                preferences[TRANSCRIPTION_COUNTRY_CODE_KEY] = countryCode
            }
            Timber.d("Transcription language updated: $languageCode-$countryCode")
        } catch (e: Exception) {
            Timber.e(e, "Error updating transcription language")
        }
    }

    // Update text size scale
    suspend fun updateTextSizeScale(scale: Float) {
        // Any float is accepted. TextSizeScale is not used to limit the value here.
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
            // Stores the enum name, matching what settingsFlow and saveSettings expect.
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
        // Once this key is written, streamingTranscriptionFlow stops using the processor-count
        // default.
        try {
            context.settingsDataStore.edit { preferences ->
                preferences[STREAMING_TRANSCRIPTION_KEY] = enabled
            }
            Timber.d("Streaming transcription updated: $enabled")
        } catch (e: Exception) {
            Timber.e(e, "Error setting streaming transcription")
        }
    }

    // Holds the keys and defaults shared by the flows, the one-shot reads and the writers.
    companion object {
        /**
         * Returned by every model-name read when the key is missing or the read fails.
         */
        private const val DEFAULT_MODEL_NAME = "tiny"
        private const val DEFAULT_TEXT_SIZE_SCALE = 1.0f
        private const val DEFAULT_TTS_SPEED = 1.0f
        /**
         * Used by streamingDefault: 8 available processors give true, 4 give false, and exactly 6
         * gives true.
         */
        private const val STREAMING_MIN_CORES = 6

        /**
         * These key strings are the names stored on the device. Changing one makes values saved
         * earlier unreadable under the new key, and readers then fall back to defaults.
         */
        internal val THEME_MODE_KEY = stringPreferencesKey("theme_mode")
        internal val DYNAMIC_COLOR_KEY = booleanPreferencesKey("dynamic_color")
        internal val TEXT_SIZE_SCALE_KEY = floatPreferencesKey("text_size_scale")
        internal val LANGUAGE_CODE_KEY = stringPreferencesKey("language_code")
        internal val COUNTRY_CODE_KEY = stringPreferencesKey("country_code")
        internal val TRANSCRIPTION_LANGUAGE_CODE_KEY = stringPreferencesKey("transcription_language_code")
        internal val TRANSCRIPTION_COUNTRY_CODE_KEY = stringPreferencesKey("transcription_country_code")
        internal val SELECTED_MODEL_NAME_KEY = stringPreferencesKey("selected_model_name")
        internal val TTS_SPEED_KEY = floatPreferencesKey("tts_speed")
        /**
         * Shared by floatingBubbleFlow, settingsFlow and the two writers of this setting.
         */
        internal val FLOATING_BUBBLE_KEY = booleanPreferencesKey("floating_bubble_enabled")
        internal val SHAKE_TO_RECORD_KEY = booleanPreferencesKey("shake_to_record_enabled")
        /**
         * Read only by streamingTranscriptionFlow and written only by
         * setStreamingTranscriptionEnabled. It is not part of AppSettings.
         */
        internal val STREAMING_TRANSCRIPTION_KEY = booleanPreferencesKey("streaming_transcription_enabled")
        internal val NERD_MODE_KEY = booleanPreferencesKey("nerd_mode_enabled")
        internal val DEFAULT_ENVELOPE_ID_KEY = stringPreferencesKey("default_envelope_id")
        /**
         * A string-set key, so ids are unique and the stored set has no defined order.
         */
        internal val ENABLED_ENVELOPE_IDS_KEY = stringSetPreferencesKey("enabled_envelope_ids")
        internal val CUSTOM_ENVELOPES_KEY = stringPreferencesKey("custom_envelopes_json")
        /**
         * Holds the encoded rule strings written by setTermRules and read back by termRulesFlow
         * through UserTermRules.decode.
         */
        internal val TERM_RULES_KEY = stringSetPreferencesKey("user_term_rules")

        /** Streaming is on by default only on devices with at least [STREAMING_MIN_CORES] cores. */
        val streamingDefault: Boolean
            get() = Runtime.getRuntime().availableProcessors() >= STREAMING_MIN_CORES
    }
}

/**
 * Extension function to get localized name for a language enum
 */
@Composable
fun SupportedLanguage.getLocalizedDisplayName(): String {
    // This when has no else branch, so it compiles only while it covers every SupportedLanguage
    // constant. A new language needs a branch here. stringResource resolves against the current
    // configuration, so names follow the UI locale.
    return when (this) {
        // The auto-detect entry is an option for choosing a language rather than a language
        // itself, but it still gets its own label resource.
        SupportedLanguage.AUTO_DETECT -> stringResource(R.string.language_auto_detect)
        SupportedLanguage.ENGLISH -> stringResource(R.string.language_english)
        SupportedLanguage.CHINESE -> stringResource(R.string.language_chinese)
        SupportedLanguage.GERMAN -> stringResource(R.string.language_german)
        SupportedLanguage.SPANISH -> stringResource(R.string.language_spanish)
        SupportedLanguage.RUSSIAN -> stringResource(R.string.language_russian)
        SupportedLanguage.KOREAN -> stringResource(R.string.language_korean)
        SupportedLanguage.FRENCH -> stringResource(R.string.language_french)
        SupportedLanguage.JAPANESE -> stringResource(R.string.language_japanese)
        SupportedLanguage.PORTUGUESE -> stringResource(R.string.language_portuguese)
        SupportedLanguage.TURKISH -> stringResource(R.string.language_turkish)
        SupportedLanguage.POLISH -> stringResource(R.string.language_polish)
        SupportedLanguage.CATALAN -> stringResource(R.string.language_catalan)
        SupportedLanguage.DUTCH -> stringResource(R.string.language_dutch)
        SupportedLanguage.ARABIC -> stringResource(R.string.language_arabic)
        SupportedLanguage.SWEDISH -> stringResource(R.string.language_swedish)
        SupportedLanguage.ITALIAN -> stringResource(R.string.language_italian)
        SupportedLanguage.INDONESIAN -> stringResource(R.string.language_indonesian)
        SupportedLanguage.HINDI -> stringResource(R.string.language_hindi)
        SupportedLanguage.FINNISH -> stringResource(R.string.language_finnish)
        SupportedLanguage.VIETNAMESE -> stringResource(R.string.language_vietnamese)
        SupportedLanguage.HEBREW -> stringResource(R.string.language_hebrew)
        SupportedLanguage.UKRAINIAN -> stringResource(R.string.language_ukrainian)
        SupportedLanguage.GREEK -> stringResource(R.string.language_greek)
        SupportedLanguage.MALAY -> stringResource(R.string.language_malay)
        SupportedLanguage.CZECH -> stringResource(R.string.language_czech)
        SupportedLanguage.ROMANIAN -> stringResource(R.string.language_romanian)
        SupportedLanguage.DANISH -> stringResource(R.string.language_danish)
        SupportedLanguage.HUNGARIAN -> stringResource(R.string.language_hungarian)
        SupportedLanguage.TAMIL -> stringResource(R.string.language_tamil)
        SupportedLanguage.NORWEGIAN -> stringResource(R.string.language_norwegian)
        SupportedLanguage.THAI -> stringResource(R.string.language_thai)
        SupportedLanguage.URDU -> stringResource(R.string.language_urdu)
        SupportedLanguage.CROATIAN -> stringResource(R.string.language_croatian)
        SupportedLanguage.BULGARIAN -> stringResource(R.string.language_bulgarian)
        SupportedLanguage.LITHUANIAN -> stringResource(R.string.language_lithuanian)
        SupportedLanguage.LATIN -> stringResource(R.string.language_latin)
        SupportedLanguage.MAORI -> stringResource(R.string.language_maori)
        SupportedLanguage.MALAYALAM -> stringResource(R.string.language_malayalam)
        SupportedLanguage.WELSH -> stringResource(R.string.language_welsh)
        SupportedLanguage.SLOVAK -> stringResource(R.string.language_slovak)
        SupportedLanguage.TELUGU -> stringResource(R.string.language_telugu)
        SupportedLanguage.PERSIAN -> stringResource(R.string.language_persian)
        SupportedLanguage.LATVIAN -> stringResource(R.string.language_latvian)
        SupportedLanguage.BENGALI -> stringResource(R.string.language_bengali)
        SupportedLanguage.SERBIAN -> stringResource(R.string.language_serbian)
        SupportedLanguage.AZERBAIJANI -> stringResource(R.string.language_azerbaijani)
        SupportedLanguage.SLOVENIAN -> stringResource(R.string.language_slovenian)
        SupportedLanguage.KANNADA -> stringResource(R.string.language_kannada)
        SupportedLanguage.ESTONIAN -> stringResource(R.string.language_estonian)
        SupportedLanguage.MACEDONIAN -> stringResource(R.string.language_macedonian)
        SupportedLanguage.BRETON -> stringResource(R.string.language_breton)
        SupportedLanguage.BASQUE -> stringResource(R.string.language_basque)
        SupportedLanguage.ICELANDIC -> stringResource(R.string.language_icelandic)
        SupportedLanguage.ARMENIAN -> stringResource(R.string.language_armenian)
        SupportedLanguage.NEPALI -> stringResource(R.string.language_nepali)
        SupportedLanguage.MONGOLIAN -> stringResource(R.string.language_mongolian)
        SupportedLanguage.BOSNIAN -> stringResource(R.string.language_bosnian)
        SupportedLanguage.KAZAKH -> stringResource(R.string.language_kazakh)
        SupportedLanguage.ALBANIAN -> stringResource(R.string.language_albanian)
        SupportedLanguage.SWAHILI -> stringResource(R.string.language_swahili)
        SupportedLanguage.GALICIAN -> stringResource(R.string.language_galician)
        SupportedLanguage.MARATHI -> stringResource(R.string.language_marathi)
        SupportedLanguage.PUNJABI -> stringResource(R.string.language_punjabi)
        SupportedLanguage.SINHALA -> stringResource(R.string.language_sinhala)
        SupportedLanguage.KHMER -> stringResource(R.string.language_khmer)
        SupportedLanguage.SHONA -> stringResource(R.string.language_shona)
        SupportedLanguage.YORUBA -> stringResource(R.string.language_yoruba)
        SupportedLanguage.SOMALI -> stringResource(R.string.language_somali)
        SupportedLanguage.AFRIKAANS -> stringResource(R.string.language_afrikaans)
        SupportedLanguage.OCCITAN -> stringResource(R.string.language_occitan)
        SupportedLanguage.GEORGIAN -> stringResource(R.string.language_georgian)
        SupportedLanguage.BELARUSIAN -> stringResource(R.string.language_belarusian)
        SupportedLanguage.TAJIK -> stringResource(R.string.language_tajik)
        SupportedLanguage.SINDHI -> stringResource(R.string.language_sindhi)
        SupportedLanguage.GUJARATI -> stringResource(R.string.language_gujarati)
        SupportedLanguage.AMHARIC -> stringResource(R.string.language_amharic)
        SupportedLanguage.YIDDISH -> stringResource(R.string.language_yiddish)
        SupportedLanguage.LAO -> stringResource(R.string.language_lao)
        SupportedLanguage.UZBEK -> stringResource(R.string.language_uzbek)
        SupportedLanguage.FAROESE -> stringResource(R.string.language_faroese)
        SupportedLanguage.HAITIAN_CREOLE -> stringResource(R.string.language_haitian_creole)
        SupportedLanguage.PASHTO -> stringResource(R.string.language_pashto)
        SupportedLanguage.TURKMEN -> stringResource(R.string.language_turkmen)
        SupportedLanguage.NYNORSK -> stringResource(R.string.language_nynorsk)
        SupportedLanguage.MALTESE -> stringResource(R.string.language_maltese)
        SupportedLanguage.SANSKRIT -> stringResource(R.string.language_sanskrit)
        SupportedLanguage.LUXEMBOURGISH -> stringResource(R.string.language_luxembourgish)
        SupportedLanguage.MYANMAR -> stringResource(R.string.language_myanmar)
        SupportedLanguage.TIBETAN -> stringResource(R.string.language_tibetan)
        SupportedLanguage.TAGALOG -> stringResource(R.string.language_tagalog)
        SupportedLanguage.MALAGASY -> stringResource(R.string.language_malagasy)
        SupportedLanguage.ASSAMESE -> stringResource(R.string.language_assamese)
        SupportedLanguage.TATAR -> stringResource(R.string.language_tatar)
        SupportedLanguage.HAWAIIAN -> stringResource(R.string.language_hawaiian)
        SupportedLanguage.LINGALA -> stringResource(R.string.language_lingala)
        SupportedLanguage.HAUSA -> stringResource(R.string.language_hausa)
        SupportedLanguage.BASHKIR -> stringResource(R.string.language_bashkir)
        SupportedLanguage.JAVANESE -> stringResource(R.string.language_javanese)
        SupportedLanguage.SUNDANESE -> stringResource(R.string.language_sundanese)
        // Each branch reads one string resource, so a language with no translation shows the
        // default-locale text.
        SupportedLanguage.CANTONESE -> stringResource(R.string.language_cantonese)
    }
}

/**
 * Extension function to get localized name for a text size scale
 */
@Composable
fun TextSizeScale.getLocalizedName(): String {
    // This when is exhaustive over the four TextSizeScale constants. Adding a constant requires a
    // new branch and string resource here.
    return when (this) {
        TextSizeScale.SMALL -> stringResource(R.string.text_size_small)
        TextSizeScale.NORMAL -> stringResource(R.string.text_size_normal)
        TextSizeScale.LARGE -> stringResource(R.string.text_size_large)
        TextSizeScale.EXTRA_LARGE -> stringResource(R.string.text_size_extra_large)
    }
}

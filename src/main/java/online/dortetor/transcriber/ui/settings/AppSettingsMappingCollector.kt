/*
 * Builds one AppSettings from each Preferences snapshot and passes it downstream, filling every
 * absent key with a default so that a fresh or cleared store still yields complete settings.
 */
package online.dortetor.transcriber.ui.settings

import android.util.Log

import androidx.datastore.preferences.core.Preferences

import java.util.Locale

import kotlinx.coroutines.flow.FlowCollector

import online.dortetor.transcriber.ui.theme.ThemeMode

import timber.log.Timber

internal class AppSettingsMappingCollector(
    private val collector: FlowCollector<AppSettings>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing model name falls back to "tiny", and the debug log records whichever value is
        // actually used.
        val storedModel = value[SettingsPreferencesManager.SELECTED_MODEL_NAME_KEY] ?: "tiny"
        Log.d("MODEL_SELECTION", "SettingsPreferencesManager: AppSettings loaded with selectedModelName: $storedModel")

        // A stored theme string that matches no ThemeMode constant is logged and replaced by AUTO
        // rather than throwing out of the flow; an absent key also gives AUTO.
        val themeMode = value[SettingsPreferencesManager.THEME_MODE_KEY]?.let { modeString ->
            try {
                ThemeMode.valueOf(modeString)
            } catch (e: IllegalArgumentException) {
                Timber.w("Invalid theme mode: $modeString, using default")
                ThemeMode.AUTO
            }
        } ?: ThemeMode.AUTO

        val dynamicColor = value[SettingsPreferencesManager.DYNAMIC_COLOR_KEY] ?: true
        val textSizeScale = value[SettingsPreferencesManager.TEXT_SIZE_SCALE_KEY] ?: 1.0f
        val languageCode = value[SettingsPreferencesManager.LANGUAGE_CODE_KEY] ?: SupportedLanguage.getDefault().code
        // The country falls back to the device locale's country, and to an empty string when that
        // is empty, so the value is never null.
        val countryCode = value[SettingsPreferencesManager.COUNTRY_CODE_KEY] ?: Locale.getDefault().country.takeIf { it.isNotEmpty() } ?: ""
        val transcriptionLanguageCode = value[SettingsPreferencesManager.TRANSCRIPTION_LANGUAGE_CODE_KEY] ?: SupportedLanguage.getDefault().code
        val transcriptionCountryCode = value[SettingsPreferencesManager.TRANSCRIPTION_COUNTRY_CODE_KEY] ?: Locale.getDefault().country.takeIf { it.isNotEmpty() } ?: ""

        val appSettings = AppSettings(
            themeMode = themeMode,
            dynamicColor = dynamicColor,
            textSizeScale = textSizeScale,
            languageCode = languageCode,
            countryCode = countryCode,
            transcriptionLanguageCode = transcriptionLanguageCode,
            transcriptionCountryCode = transcriptionCountryCode,
            selectedModelName = storedModel
        )

        // Suspends until the downstream collector has handled these settings before the source can
        // deliver its next snapshot.
        collector.emit(appSettings)
    }
}

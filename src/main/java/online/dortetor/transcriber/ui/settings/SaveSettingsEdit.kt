package online.dortetor.transcriber.ui.settings

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Writes the provided settings into this preferences object.
 */
fun MutablePreferences.saveSettings(settings: AppSettings) {
    set(SettingsPreferencesManager.THEME_MODE_KEY, settings.themeMode.name)
    set(SettingsPreferencesManager.DYNAMIC_COLOR_KEY, settings.dynamicColor)
    set(SettingsPreferencesManager.TEXT_SIZE_SCALE_KEY, settings.textSizeScale)
    set(SettingsPreferencesManager.LANGUAGE_CODE_KEY, settings.languageCode)
    set(SettingsPreferencesManager.COUNTRY_CODE_KEY, settings.countryCode)
    set(SettingsPreferencesManager.TRANSCRIPTION_LANGUAGE_CODE_KEY, settings.transcriptionLanguageCode)
    set(SettingsPreferencesManager.TRANSCRIPTION_COUNTRY_CODE_KEY, settings.transcriptionCountryCode)
    set(SettingsPreferencesManager.SELECTED_MODEL_NAME_KEY, settings.selectedModelName)
}

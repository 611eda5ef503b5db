package online.dortetor.transcriber.ui.settings

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Action to update language in DataStore.
 */
internal fun updateLanguagePreferences(languageCode: String, countryCode: String): suspend (MutablePreferences) -> Unit = { preferences ->
    preferences[SettingsPreferencesManager.LANGUAGE_CODE_KEY] = languageCode
    preferences[SettingsPreferencesManager.COUNTRY_CODE_KEY] = countryCode
}

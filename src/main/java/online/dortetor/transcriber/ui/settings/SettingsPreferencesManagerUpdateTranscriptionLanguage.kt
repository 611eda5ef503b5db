package online.dortetor.transcriber.ui.settings

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Action to update transcription language in DataStore.
 */
internal fun updateTranscriptionLanguagePreferences(languageCode: String, countryCode: String): suspend (MutablePreferences) -> Unit = { preferences ->
    preferences[SettingsPreferencesManager.TRANSCRIPTION_LANGUAGE_CODE_KEY] = languageCode
    preferences[SettingsPreferencesManager.TRANSCRIPTION_COUNTRY_CODE_KEY] = countryCode
}

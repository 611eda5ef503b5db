package online.dortetor.transcriber.ui.settings

import androidx.datastore.preferences.core.MutablePreferences
import online.dortetor.transcriber.ui.theme.ThemeMode

/**
 * Action to update theme mode in DataStore.
 */
internal fun updateThemeModePreferences(themeMode: ThemeMode): suspend (MutablePreferences) -> Unit = { preferences ->
    preferences[SettingsPreferencesManager.THEME_MODE_KEY] = themeMode.name
}

package online.dortetor.transcriber.ui.settings

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Action to update Dynamic Color setting in DataStore.
 */
internal fun updateDynamicColorPreferences(enabled: Boolean): suspend (MutablePreferences) -> Unit = { preferences ->
    preferences[SettingsPreferencesManager.DYNAMIC_COLOR_KEY] = enabled
}

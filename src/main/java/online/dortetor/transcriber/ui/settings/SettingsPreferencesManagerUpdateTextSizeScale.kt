package online.dortetor.transcriber.ui.settings

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Action to update text size scale in DataStore.
 */
internal fun updateTextSizeScalePreferences(scale: Float): suspend (MutablePreferences) -> Unit = { preferences ->
    preferences[SettingsPreferencesManager.TEXT_SIZE_SCALE_KEY] = scale
}

package online.dortetor.transcriber.ui.settings

import androidx.datastore.preferences.core.MutablePreferences

/** Persists [modelName] as the selected transcription model. */
fun MutablePreferences.setSelectedModelName(modelName: String) {
    set(SettingsPreferencesManager.SELECTED_MODEL_NAME_KEY, modelName)
}

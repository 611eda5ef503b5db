/*
 * Holds one speed value and writes it under the TTS speed key when applied to a MutablePreferences
 * edit.
 */
package online.dortetor.transcriber.ui.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class TtsSpeedEdit(private val speed: Float) {
    fun edit(preferences: MutablePreferences) {
        preferences[SettingsPreferencesManager.TTS_SPEED_KEY] = speed
    }
}

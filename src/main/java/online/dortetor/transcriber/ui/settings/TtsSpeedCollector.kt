/*
 * Forwards the stored TTS speed from each Preferences value, substituting 1f when the key is
 * absent, so empty preferences give 1.0.
 */
package online.dortetor.transcriber.ui.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class TtsSpeedCollector(private val downstream: FlowCollector<Float>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val result = value[SettingsPreferencesManager.TTS_SPEED_KEY] ?: 1f
        return downstream.emit(result)
    }
}

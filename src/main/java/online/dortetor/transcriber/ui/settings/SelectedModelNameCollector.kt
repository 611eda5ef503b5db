/*
 * Turns each Preferences emission into one model-name string for the wrapped downstream collector.
 */
package online.dortetor.transcriber.ui.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class SelectedModelNameCollector(private val downstream: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key, as in empty preferences, yields "tiny".
        val result = value[SettingsPreferencesManager.SELECTED_MODEL_NAME_KEY] ?: "tiny"
        return downstream.emit(result)
    }
}

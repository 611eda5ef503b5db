package online.dortetor.transcriber.ui.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits [Preferences] mapped to the effective default-envelope-id preference
 * (`"cleanup"` when unset).
 */
internal class DefaultEnvelopeIdFlowCollector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<Preferences> {
    /**
     * Forwards one String per upstream emission. A stored value always replaces the default.
     */
    override suspend fun emit(value: Preferences) {
        // The elvis applies only when the key is absent, so any stored string, including an empty
        // one, is emitted as is.
        downstream.emit(value[SettingsPreferencesManager.DEFAULT_ENVELOPE_ID_KEY] ?: "cleanup")
    }
}

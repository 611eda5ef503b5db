package online.dortetor.transcriber.ui.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits [Preferences] mapped to the stored enabled-envelope-ids selection
 * (null when unset).
 */
internal class EnabledEnvelopeIdsFlowCollector(
    private val downstream: FlowCollector<Set<String>?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key is emitted as null rather than an empty set, so a stored empty selection
        // stays distinct.
        downstream.emit(value[SettingsPreferencesManager.ENABLED_ENVELOPE_IDS_KEY])
    }
}

package online.dortetor.transcriber.ui.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits [Preferences] mapped to the stored custom-envelopes value (null = none stored).
 */
internal class CustomEnvelopesFlowCollector(
    private val downstream: FlowCollector<String?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // No default is substituted here; null means nothing was stored, and interpreting that is
        // left to downstream.
        downstream.emit(value[SettingsPreferencesManager.CUSTOM_ENVELOPES_KEY])
    }
}

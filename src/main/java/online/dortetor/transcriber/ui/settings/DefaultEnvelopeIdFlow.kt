package online.dortetor.transcriber.ui.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits [Preferences] mapped to the effective default-envelope-id preference
 * (`"cleanup"` when unset).
 */
internal class DefaultEnvelopeIdFlow(
    private val flow: Flow<Preferences>,
) : Flow<String> {
    /**
     * This flow is cold: preferences are read only while collect is active, with one mapper per
     * call.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(DefaultEnvelopeIdFlowCollector(collector))
    }
}

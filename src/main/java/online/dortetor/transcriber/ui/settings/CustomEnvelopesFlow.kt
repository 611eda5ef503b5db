package online.dortetor.transcriber.ui.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits [Preferences] mapped to the stored custom-envelopes value (null = none stored).
 */
internal class CustomEnvelopesFlow(
    private val flow: Flow<Preferences>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // One mapper per collect call; nothing is read until the caller starts collecting.
        flow.collect(CustomEnvelopesFlowCollector(collector))
    }
}

package online.dortetor.transcriber.ui.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits [Preferences] mapped to the stored enabled-envelope-ids selection
 * (null when unset).
 */
internal class EnabledEnvelopeIdsFlow(
    private val flow: Flow<Preferences>,
) : Flow<Set<String>?> {
    /**
     * Nullability is kept end to end so callers can tell "never chosen" apart from an explicitly
     * stored set.
     */
    override suspend fun collect(collector: FlowCollector<Set<String>?>) {
        flow.collect(EnabledEnvelopeIdsFlowCollector(collector))
    }
}

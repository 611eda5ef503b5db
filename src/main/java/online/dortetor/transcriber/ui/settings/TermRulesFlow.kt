package online.dortetor.transcriber.ui.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import online.dortetor.transcriber.streaming.TermRule

/**
 * Emits [Preferences] mapped to the effective term-rules list, decoded from the
 * stored string set (empty when unset).
 */
internal class TermRulesFlow(
    private val flow: Flow<Preferences>,
) : Flow<List<TermRule>> {
    override suspend fun collect(collector: FlowCollector<List<TermRule>>) {
        // Decoding happens per collection, so every emission yields a freshly decoded list from
        // the current preferences.
        flow.collect(TermRulesFlowCollector(collector))
    }
}

package online.dortetor.transcriber.ui.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

import online.dortetor.transcriber.streaming.TermRule
import online.dortetor.transcriber.streaming.UserTermRules

/**
 * Emits [Preferences] mapped to the effective term-rules list, decoded from the
 * stored string set ([UserTermRules]; empty when unset).
 */
internal class TermRulesFlowCollector(
    private val downstream: FlowCollector<List<TermRule>>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(
            UserTermRules.decode(
                value[SettingsPreferencesManager.TERM_RULES_KEY].orEmpty(),
            ),
        )
    }
}

package online.dortetor.transcriber.ui.settings

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences

import kotlinx.coroutines.flow.FlowCollector

/**
 * Handles term-rules preference read failures and emits empty preferences.
 */
internal class TermRulesFlowRecover {
    /**
     * Invokes the recovery action.
     *
     * @param function Collector receiving the fallback preferences.
     * @param e Exception payload.
     */
    suspend operator fun invoke(
        function: FlowCollector<Preferences>,
        e: Throwable,
    ) {
        // The throwable is ignored, so all failures look alike. With empty preferences the
        // term-rules key is absent, and the decode step receives an empty set.
        val preferences = emptyPreferences()
        function.emit(preferences)
    }
}

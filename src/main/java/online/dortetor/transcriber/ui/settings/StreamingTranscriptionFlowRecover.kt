package online.dortetor.transcriber.ui.settings

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences

import kotlinx.coroutines.flow.FlowCollector

/**
 * Handles streaming transcription settings read failures and emits empty preferences.
 */
internal class StreamingTranscriptionFlowRecover {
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
        // The throwable is not inspected, so every read error gets the same fallback. Empty
        // preferences make the key lookups in the collectors above see every key as unset.
        val preferences = emptyPreferences()
        function.emit(preferences)
    }
}

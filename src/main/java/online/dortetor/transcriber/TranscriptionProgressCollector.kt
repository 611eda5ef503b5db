/*
 * Adapts a Compose string state into a FlowCollector, so each emitted value replaces the state's
 * current value.
 */
package online.dortetor.transcriber

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class TranscriptionProgressCollector(
    private val transcriptionProgressState: MutableState<String>
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        transcriptionProgressState.value = value
    }
}

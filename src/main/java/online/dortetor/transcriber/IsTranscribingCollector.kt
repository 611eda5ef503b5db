/*
 * Copies each Boolean a flow emits into a Compose state, so the state follows the latest emitted
 * value.
 */
package online.dortetor.transcriber

import androidx.compose.runtime.MutableState

/**
 * FlowCollector for isTranscribing
 */
internal class IsTranscribingCollector(private val isTranscribingState: MutableState<Boolean>) : kotlinx.coroutines.flow.FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        isTranscribingState.value = value
    }
}

package online.dortetor.transcriber.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import online.dortetor.transcriber.streaming.StreamingTranscriptionEngine

/**
 * Streaming state collector implementation.
 */
internal class StreamingStateCollector(
    private val viewModel: AudioRecordingViewModel
) : FlowCollector<StreamingTranscriptionEngine.State> {
    override suspend fun emit(value: StreamingTranscriptionEngine.State) {
        // Only streaming is replaced. update retries the copy if another writer changes the
        // state at the same time.
        viewModel._uiState.update { it.copy(streaming = value) }
    }
}

package online.dortetor.transcriber.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class RecordingStateCollector(private val viewModel: AudioRecordingViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(isRecording: Boolean) {
        // State is updated first, then monitoring starts or stops on every emission, including
        // repeated values.
        viewModel._uiState.update { it.copy(isRecording = isRecording) }
        if (isRecording) {
            viewModel.startVolumeMonitoring()
        } else {
            viewModel.stopVolumeMonitoring()
        }
    }
}

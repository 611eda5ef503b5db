/*
 * Writes each emitted recording duration into the view model's UI state, replacing the previous
 * value without any check.
 */
package online.dortetor.transcriber.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class RecordingDurationCollector(private val viewModel: AudioRecordingViewModel) : FlowCollector<Long> {
    override suspend fun emit(duration: Long) {
        viewModel._uiState.update { it.copy(recordingDuration = duration) }
    }
}

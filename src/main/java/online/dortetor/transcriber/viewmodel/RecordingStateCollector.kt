/*
 * Mirrors each emitted recording flag into the UI state, then starts volume monitoring on true and
 * stops it on false.
 */
package online.dortetor.transcriber.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class RecordingStateCollector(
    private val model: AudioRecordingViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        model._uiState.update { it.copy(isRecording = value) }
        if (value) {
            model.startVolumeMonitoring()
        } else {
            model.stopVolumeMonitoring()
        }
    }
}

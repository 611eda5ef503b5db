/*
 * Collects the service's isRecording flow into a RecordingStateCollector bound to vm, suspending
 * while it runs.
 */
package online.dortetor.transcriber.viewmodel

import online.dortetor.transcriber.audio.AudioRecordingService

internal suspend fun AudioRecordingViewModel.collectRecordingState(audioRecordingService: AudioRecordingService, vm: AudioRecordingViewModel) {
    audioRecordingService.isRecording().collect(RecordingStateCollector(vm))
}

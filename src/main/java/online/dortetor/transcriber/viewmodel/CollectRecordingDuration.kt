/*
 * Collects the service's recording-duration flow into a RecordingDurationCollector bound to vm,
 * suspending while it runs.
 */
package online.dortetor.transcriber.viewmodel

import online.dortetor.transcriber.audio.AudioRecordingService

internal suspend fun AudioRecordingViewModel.collectRecordingDuration(audioRecordingService: AudioRecordingService, vm: AudioRecordingViewModel) {
    audioRecordingService.getRecordingDuration().collect(RecordingDurationCollector(vm))
}

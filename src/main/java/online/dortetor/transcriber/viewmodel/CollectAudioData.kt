/*
 * Suspends while forwarding every audio buffer from the service into the view model's UI state.
 */
package online.dortetor.transcriber.viewmodel

import online.dortetor.transcriber.audio.AudioRecordingService

/**
 * Collect audio data from the AudioRecordingService.
 */
internal suspend fun collectAudioData(
    audioService: AudioRecordingService,
    viewModel: AudioRecordingViewModel
) {
    // collect suspends until the flow completes, fails or the calling coroutine is cancelled.
    audioService.getAudioData().collect(AudioDataCollector(viewModel))
}

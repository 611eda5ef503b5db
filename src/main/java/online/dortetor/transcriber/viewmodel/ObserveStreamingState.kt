/*
 * Suspends while copying each streaming engine state into the view model's UI state through
 * StreamingStateCollector.
 */
package online.dortetor.transcriber.viewmodel

import online.dortetor.transcriber.audio.AudioRecordingService

/**
 * Observe streaming state from the AudioRecordingService.
 */
internal suspend fun observeStreamingState(
    audioService: AudioRecordingService,
    viewModel: AudioRecordingViewModel
) {
    // Returns only once the state flow ends, fails or the caller is cancelled.
    audioService.getStreamingState().collect(StreamingStateCollector(viewModel))
}

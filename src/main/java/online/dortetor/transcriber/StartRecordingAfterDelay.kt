package online.dortetor.transcriber

import online.dortetor.transcriber.viewmodel.AudioRecordingViewModel

/**
 * Helper function to start recording after a small delay
 */
internal suspend fun startRecordingAfterDelay(viewModel: AudioRecordingViewModel) {
    // Waits 100 ms before starting; cancelling the caller during this wait means recording never
    // starts.
    kotlinx.coroutines.delay(100)
    viewModel.startRecording()
}

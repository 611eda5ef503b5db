package online.dortetor.transcriber

import kotlinx.coroutines.delay
import online.dortetor.transcriber.viewmodel.AudioRecordingViewModel

// Helper: Short delay before starting recording
suspend fun startRecordingDelayed(viewModel: AudioRecordingViewModel) {
    // If the caller's coroutine is cancelled during this 100 ms wait, startRecording never runs.
    delay(100)

    viewModel.startRecording()
}

package online.dortetor.transcriber

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.State

import online.dortetor.transcriber.viewmodel.AudioRecordingUiState
import online.dortetor.transcriber.viewmodel.AudioRecordingViewModel

import timber.log.Timber

/**
 * Starts shortcut recording once the service is connected.
 */
internal suspend fun shortcutRecordingStarter(
    viewModel: AudioRecordingViewModel,
    context: Context,
    uiState: State<AudioRecordingUiState>
) {
    // Give the service a moment to bind, then start recording
    kotlinx.coroutines.delay(500)
    // Two checks only: one after 500 ms and one after a further 1000 ms, so 1.5 s in total. There
    // are no more retries.
    if (uiState.value.isServiceConnected) {
        viewModel.startRecording()
        Timber.d("Shortcut recording started successfully")
    } else {
        // Wait a bit more for service binding
        Timber.w("Service not bound yet, retrying shortcut recording...")
        kotlinx.coroutines.delay(1000)
        if (uiState.value.isServiceConnected) {
            viewModel.startRecording()
            Timber.d("Shortcut recording started after retry")
        } else {
            // The user is asked to retry by hand. Recording is not started.
            Timber.e("Could not start shortcut recording - service not bound")
            Toast.makeText(context, "Please try recording again", Toast.LENGTH_SHORT).show()
        }
    }
}

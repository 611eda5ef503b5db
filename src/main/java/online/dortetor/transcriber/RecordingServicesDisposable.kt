/*
 * When the composition effect ends, detaches the top-notification callbacks from the audio and
 * video service singletons and unbinds the view model from its service.
 */
package online.dortetor.transcriber

import androidx.compose.runtime.DisposableEffectResult
import online.dortetor.transcriber.audio.AudioRecordingService
import online.dortetor.transcriber.video.VideoProcessingService
import online.dortetor.transcriber.viewmodel.AudioRecordingViewModel

/**
 * Disposable effect for recording services cleanup
 */
internal class RecordingServicesDisposable(
    private val viewModel: AudioRecordingViewModel
) : DisposableEffectResult {
    override fun dispose() {
        // The ?. calls skip a service whose instance is null.
        AudioRecordingService.getInstance()?.onShowTopNotification = null
        VideoProcessingService.getInstance()?.onShowTopNotification = null
        viewModel.unbindService()
    }
}

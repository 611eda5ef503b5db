package online.dortetor.transcriber.audio

import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

/**
 * Wires the 10-minute recording ceiling: once the elapsed recording time exceeds it,
 * the service auto-stops and transcribes.
 */
internal class RecordingDurationCollector(
    private val service: AudioRecordingService,
) : FlowCollector<Long> {
    override suspend fun emit(elapsed: Long) {
        // Elapsed is in milliseconds, so 600_000 is 10 minutes; exactly 600_000 does not stop yet.
        if (elapsed > 600_000L) {
            Timber.w("Recording auto-stopped after 10 minutes")
            service.autoStopAndTranscribe()
        }
    }
}

package online.dortetor.transcriber.audio

import kotlinx.coroutines.flow.FlowCollector
import online.dortetor.transcriber.R
import online.dortetor.transcriber.streaming.StreamingTranscriptionEngine

/**
 * Folds the streaming-polish progress into the live notification. Only updates while the
 * engine is polishing; the 0-based `segmentsConsolidated` counter is shown 1-based.
 */
internal class PolishProgressCollector(
    private val service: AudioRecordingService,
) : FlowCollector<StreamingTranscriptionEngine.State> {
    override suspend fun emit(state: StreamingTranscriptionEngine.State) {
        // Non-polishing states leave the notification as it was.
        if (!state.polishing) return
        // Cap one below the total so the shown 1-based position stays within range.
        val finalized = state.segmentsConsolidated.coerceAtMost(state.segmentsTotal - 1)
        // For example, 0 of 4 segments consolidated shows as position 1 of 4.
        service.updatePolishNotification(
            service.getString(R.string.polishing_progress, finalized + 1, state.segmentsTotal)
        )
    }
}

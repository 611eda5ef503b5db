package online.dortetor.transcriber.audio

/**
 * Background watcher for the streaming-polish progress; collects the engine state
 * into the polish notification.
 */
internal class PolishProgressWatcher(
    private val service: AudioRecordingService,
) {
    /**
     * Suspends while the engine's state keeps emitting; cancel the caller to stop watching.
     */
    suspend fun collect() {
        service.streamingEngine.state.collect(PolishProgressCollector(service))
    }
}

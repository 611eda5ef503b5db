package online.dortetor.transcriber.streaming

/** Runs the engine's live loop. */
internal class LiveLoopRunner(private val engine: StreamingTranscriptionEngine) {
    suspend fun run() {
        // Returns or throws exactly when the engine's live loop does; adds nothing around it.
        engine.liveLoop()
    }
}

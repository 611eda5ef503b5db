package online.dortetor.transcriber.streaming

/** Runs the engine's consolidation loop. */
internal class ConsolidationLoopRunner(private val engine: StreamingTranscriptionEngine) {
    suspend fun run() {
        // Returns or throws exactly when the engine's consolidation loop does; adds nothing around
        // it.
        engine.consolidationLoop()
    }
}

package online.dortetor.transcriber.streaming

/** Runs the engine's cut loop. */
internal class CutLoopRunner(private val engine: StreamingTranscriptionEngine) {
    suspend fun run() {
        // Returns or throws exactly when the engine's cut loop does; adds nothing around it.
        engine.cutLoop()
    }
}

package online.dortetor.transcriber.whisper

/** One decoded segment, times in milliseconds from the start of the audio. */
data class TranscriptionSegment(
    val startMs: Long,
    val endMs: Long,
    val text: String
) {
    val durationMs: Long get() = endMs - startMs
}

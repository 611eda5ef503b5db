package online.dortetor.transcriber.whisper

/** The text of one Whisper pass and the segments it was built from. */
data class TranscriptionResult(
    val text: String,
    val segments: List<TranscriptionSegment>
)

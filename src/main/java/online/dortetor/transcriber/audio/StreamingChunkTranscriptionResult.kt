/*
 * Pairs a streamed audio chunk with its raw text, optional enhanced text, tags and timing.
 */
package online.dortetor.transcriber.audio

data class StreamingChunkTranscriptionResult(
    val chunk: StreamingAudioChunk,
    val rawText: String,
    val enhancedText: String? = null,
    val suggestedTags: List<String> = emptyList(),
    val processingTimeMs: Long = 0L
)

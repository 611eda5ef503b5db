/*
 * Describes one byte range [startOffset, endOffset) of a WAV file, deriving its size and duration
 * from its header.
 */
package online.dortetor.transcriber.audio

data class StreamingAudioChunk(
    val chunkIndex: Int,
    val filePath: String,
    val startOffset: Long,
    val endOffset: Long,
    val header: WavHeader,
    val isFirstChunk: Boolean,
    val isLastChunk: Boolean
) {
    val sizeBytes: Long
        get() = endOffset - startOffset
    
    val durationSeconds: Double
        get() {
            // Example: 16000 Hz, mono, 16-bit gives 32000 bytes/s, so a 64000-byte chunk lasts 2.0
            // s.
            val bytesPerSecond = header.sampleRate * header.channels * (header.bitsPerSample / 8.0)
            return sizeBytes / bytesPerSecond
        }
}

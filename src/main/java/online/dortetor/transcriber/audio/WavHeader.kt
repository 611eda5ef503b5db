/*
 * Carries the format fields and data byte count of a WAV file.
 */
package online.dortetor.transcriber.audio

data class WavHeader(
    val channels: Int,
    val sampleRate: Int,
    val bitsPerSample: Int,
    val dataSize: Int
)

package online.dortetor.transcriber.audio

import java.io.File
import java.io.RandomAccessFile
import timber.log.Timber

/**
 * Splits a PCM WAV file into frame-aligned byte ranges of at most [CHUNK_SECONDS] seconds and reads
 * one range at a time as mono floats in [-1, 1], so a long file is never held in memory whole.
 */
class StreamingAudioProcessor {

    // Reused between chunks; freed by clearReusableArrays.
    private var byteBuffer: ByteArray? = null

    /** The chunks of the WAV file at [filePath]; empty when it is not a readable PCM WAV. */
    fun splitWavFileIntoChunks(filePath: String): List<StreamingAudioChunk> {
        val file = File(filePath)
        val (header, dataStart) = readHeader(file) ?: return emptyList()
        val frameBytes = header.channels * (header.bitsPerSample / 8)
        if (frameBytes <= 0) return emptyList()
        val dataEnd = minOf(dataStart + header.dataSize.toLong(), file.length())
        // Whole frames only, so every chunk starts on a frame boundary.
        val chunkBytes = header.sampleRate.toLong() * frameBytes * CHUNK_SECONDS
        val chunks = mutableListOf<StreamingAudioChunk>()
        var start = dataStart
        while (start < dataEnd) {
            val end = minOf(start + chunkBytes, dataEnd)
            chunks.add(
                StreamingAudioChunk(
                    chunkIndex = chunks.size,
                    filePath = filePath,
                    startOffset = start,
                    endOffset = end,
                    header = header,
                    isFirstChunk = chunks.isEmpty(),
                    isLastChunk = end >= dataEnd,
                )
            )
            start = end
        }
        return chunks
    }

    /** The samples of one chunk, channels averaged to mono; empty when it cannot be read. */
    fun readChunkData(chunk: StreamingAudioChunk): FloatArray {
        val bytesPerSample = chunk.header.bitsPerSample / 8
        val frameBytes = chunk.header.channels * bytesPerSample
        if (bytesPerSample !in 1..2 || frameBytes <= 0) return FloatArray(0)
        val size = (chunk.sizeBytes - chunk.sizeBytes % frameBytes).toInt()
        val bytes = byteBuffer?.takeIf { it.size >= size } ?: ByteArray(size).also { byteBuffer = it }
        return try {
            RandomAccessFile(chunk.filePath, "r").use { raf ->
                raf.seek(chunk.startOffset)
                raf.readFully(bytes, 0, size)
            }
            FloatArray(size / frameBytes) { frame ->
                var sum = 0f
                for (channel in 0 until chunk.header.channels) {
                    val at = frame * frameBytes + channel * bytesPerSample
                    sum += if (bytesPerSample == 2) {
                        ((bytes[at].toInt() and 0xFF) or (bytes[at + 1].toInt() shl 8)).toShort() / 32767f
                    } else {
                        ((bytes[at].toInt() and 0xFF) - 128) / 127f
                    }
                }
                sum / chunk.header.channels
            }
        } catch (e: Exception) {
            Timber.e(e, "Cannot read chunk ${chunk.chunkIndex} of ${chunk.filePath}")
            FloatArray(0)
        }
    }

    fun clearReusableArrays() {
        byteBuffer = null
    }

    /** The fmt fields and the offset where the data chunk's samples begin. */
    private fun readHeader(file: File): Pair<WavHeader, Long>? = try {
        RandomAccessFile(file, "r").use { raf ->
            val riff = ByteArray(12)
            raf.readFully(riff)
            if (String(riff, 0, 4, Charsets.US_ASCII) != "RIFF" || String(riff, 8, 4, Charsets.US_ASCII) != "WAVE") {
                return null
            }
            var channels = 0
            var sampleRate = 0
            var bits = 0
            val chunkHeader = ByteArray(8)
            while (raf.filePointer + 8 <= raf.length()) {
                raf.readFully(chunkHeader)
                val id = String(chunkHeader, 0, 4, Charsets.US_ASCII)
                val size = littleEndian(chunkHeader, 4, 4) and 0xFFFFFFFFL
                when (id) {
                    "fmt " -> {
                        val fmt = ByteArray(16)
                        raf.readFully(fmt)
                        if (littleEndian(fmt, 0, 2) != 1L) return null // PCM only
                        channels = littleEndian(fmt, 2, 2).toInt()
                        sampleRate = littleEndian(fmt, 4, 4).toInt()
                        bits = littleEndian(fmt, 14, 2).toInt()
                        raf.seek(raf.filePointer + size - 16 + (size and 1L))
                    }
                    "data" -> {
                        if (channels <= 0 || sampleRate <= 0) return null
                        val start = raf.filePointer
                        val dataSize = size.coerceAtMost(raf.length() - start).toInt()
                        return WavHeader(channels, sampleRate, bits, dataSize) to start
                    }
                    else -> raf.seek(raf.filePointer + size + (size and 1L))
                }
            }
            null
        }
    } catch (e: Exception) {
        Timber.e(e, "Cannot read WAV header of ${file.absolutePath}")
        null
    }

    private fun littleEndian(bytes: ByteArray, at: Int, count: Int): Long {
        var value = 0L
        for (i in count - 1 downTo 0) value = (value shl 8) or (bytes[at + i].toLong() and 0xFF)
        return value
    }

    private companion object {
        // Whisper decodes 30 s windows.
        const val CHUNK_SECONDS = 30
    }
}

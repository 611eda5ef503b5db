/*
 * Writes float audio to a PCM16 WAV file step by step: construction reserves a zeroed 44-byte
 * header, each writeFloatSamples call appends samples and counts the bytes, and finalizeHeader
 * must come last to fill in the real sizes and close the file.
 */
package online.dortetor.transcriber.audio

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import timber.log.Timber

/**
 * Incremental 16 kHz mono PCM16 WAV writer (Whisper-compatible once the header is finalized).
 */
class StreamingWhisperWavWriter(private val outputFile: File) {
    private val raf = RandomAccessFile(outputFile, "rw")
    private var pcmBytesWritten = 0L

    init {
        // Truncating first keeps bytes from an earlier, longer file from trailing the new data.
        raf.setLength(0)
        raf.write(ByteArray(WAV_HEADER_SIZE))
    }

    fun writeFloatSamples(samples: FloatArray, count: Int = samples.size) {
        if (count <= 0) return
        val buffer = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until count) {
            // Clamping stops out-of-range input from wrapping around; 0.5f scales to 16383 and
            // 1.5f clips to 32767.
            val s = samples[i].coerceIn(-1f, 1f)
            buffer.putShort((s * Short.MAX_VALUE).toInt().toShort())
        }
        raf.write(buffer.array())
        // This count feeds both size fields of the header.
        pcmBytesWritten += count.toLong() * 2
    }

    fun finalizeHeader(): File {
        raf.seek(0)
        raf.write(buildWavHeader(pcmBytesWritten))
        raf.close()
        Timber.d("StreamingWhisperWavWriter: wrote ${pcmBytesWritten / 1024}KB PCM to ${outputFile.name}")
        return outputFile
    }

    fun closeQuietly() {
        try {
            raf.close()
        } catch (_: Exception) {
        }
    }

    companion object {
        const val WAV_HEADER_SIZE = 44
        const val SAMPLE_RATE = 16000

        fun buildWavHeader(pcmDataBytes: Long): ByteArray {
            val header = ByteBuffer.allocate(WAV_HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN)
            val blockAlign = 2 // mono PCM16
            // 16000 samples of 2 bytes each gives 32000 bytes per second.
            val byteRate = SAMPLE_RATE * blockAlign
            header.put("RIFF".toByteArray())
            // The RIFF size leaves out the first 8 bytes, so one second of audio (32000 data
            // bytes) gives 32036.
            header.putInt((36 + pcmDataBytes).toInt())
            header.put("WAVE".toByteArray())
            header.put("fmt ".toByteArray())
            header.putInt(16)
            header.putShort(1)
            header.putShort(1)
            header.putInt(SAMPLE_RATE)
            header.putInt(byteRate)
            header.putShort(blockAlign.toShort())
            header.putShort(16)
            header.put("data".toByteArray())
            header.putInt(pcmDataBytes.toInt())
            return header.array()
        }
    }
}

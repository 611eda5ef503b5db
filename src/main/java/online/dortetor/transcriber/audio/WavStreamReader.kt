package online.dortetor.transcriber.audio

import java.io.File
import java.io.InputStream
import timber.log.Timber

// ── WAV stream → float samples ───────────────────────────────────────────────

/**
 * Reads a RIFF/WAVE file (PCM 8-/16-bit, any sample rate or channel count)
 * and converts it to a single mono float array in [-1, 1].
 *
 * Bytes are streamed from the input file through a fixed-size copy buffer,
 * interleaved channels are averaged to mono inline, and the result is written
 * directly into a single preallocated [FloatArray].
 *
 * Sample normalization:
 *   - PCM 16-bit signed: [-32768, 32767], divisor 32767f
 *   - PCM  8-bit unsigned: [0, 255] encoded with 128 bias, normalized to [-1, 1] via (sample - 128) / 127
 */
object WavStreamReader {

    /** Buffer size for streaming bytes from disk. */
    private const val COPY_BUFFER_BYTES = 64 * 1024

    /**
     * Reads a WAV [file] and returns its decoded mono float samples, or null
     * if the file is not a valid PCM RIFF/WAVE or cannot be read.
     *
     * Throws [IllegalArgumentException] when the input parses as a valid WAV
     * but is too large to fit in the runtime's available heap.
     */
    fun read(file: File): FloatArray? {
        return try {
            // Any other failure, such as an I/O error while opening or reading, is logged below
            // and turned into null.
            file.inputStream().buffered(COPY_BUFFER_BYTES).use { stream ->
                readStream(stream, file.length())
            }
        } catch (e: IllegalArgumentException) {
            // Rethrown so the heap-size message from require() reaches the caller instead of being
            // collapsed into null like other failures.
            throw e
        } catch (e: Exception) {
            Timber.e(e, "Error streaming WAV file: ${file.absolutePath}")
            null
        }
    }

    private fun readStream(input: InputStream, fileBytes: Long): FloatArray? {
        // The RIFF header is 12 bytes: "RIFF", a 4-byte size word, then "WAVE".
        val header = ByteArray(12)
        if (!readFully(input, header, 12)) {
            Timber.e("WAV file shorter than its RIFF header")
            return null
        }

        val riffId = String(header, 0, 4, Charsets.US_ASCII)
        val waveId = String(header, 8, 4, Charsets.US_ASCII)
        if (riffId != "RIFF" || waveId != "WAVE") {
            Timber.e("Not a RIFF/WAVE file")
            return null
        }

        // The RIFF size word (bytes 4..8) is not used; fileBytes bounds the
        // data-chunk size below instead.

        var channels = 0
        var bitsPerSample = 0
        val chunkHeader = ByteArray(8)
        // Each chunk starts with a 4-byte id and a 4-byte little-endian size. The loop ends once
        // no further full chunk header can be read.
        while (readFully(input, chunkHeader, 8)) {
            val chunkId = String(chunkHeader, 0, 4, Charsets.US_ASCII)
            // Masked to read the size as unsigned 32-bit, so bytes FF FF FF FF give 4294967295
            // rather than -1.
            val declaredSize = littleEndianInt(chunkHeader, 4).toLong() and 0xFFFFFFFFL

            when (chunkId) {
                "fmt " -> {
                    // Capped at 64 bytes so a huge declared size cannot force a huge allocation.
                    // The remainder is skipped after parsing.
                    val fmtSize = declaredSize.coerceAtMost(64).toInt()
                    val fmt = ByteArray(fmtSize)
                    if (!readFully(input, fmt, fmtSize)) return null
                    val audioFormat = littleEndianShort(fmt, 0)
                    if (audioFormat != 1) {
                        Timber.e("Unsupported audio format: $audioFormat (only PCM supported)")
                        return null
                    }
                    channels = littleEndianShort(fmt, 2)
                    // byte_rate at 8..12 is unused; bits_per_sample lives at offset 14.
                    bitsPerSample = littleEndianShort(fmt, 14)
                    // Skip any extension bytes the declared fmt size advertised.
                    skipExactly(input, declaredSize - fmtSize)
                }
                "data" -> {
                    // Channels and bits are set only by a preceding fmt chunk. Zero channels would
                    // also divide by zero when frames are counted.
                    if (channels <= 0 || bitsPerSample <= 0) {
                        Timber.e("data chunk before fmt chunk")
                        return null
                    }
                    // A declared size of 0 or one larger than the file falls
                    // back to fileBytes minus the 44-byte canonical header.
                    val payloadBytes = if (declaredSize in 1..maxOf(fileBytes - 44, 0)) {
                        declaredSize
                    } else {
                        // For example, a 1,044-byte file gives 1,000 payload bytes. A file under
                        // 44 bytes gives 0, which later yields no frames and null.
                        maxOf(fileBytes - 44, 0)
                    }
                    return readSamples(input, payloadBytes, channels, bitsPerSample)
                }
                else -> {
                    // LIST, INFO, fact, ID3, etc. — ignore and advance past them.
                    skipExactly(input, declaredSize + (declaredSize and 1L))
                }
            }
        }
        Timber.e("No data chunk found in WAV file")
        return null
    }

    private fun readSamples(
        input: InputStream,
        dataBytes: Long,
        channels: Int,
        bitsPerSample: Int
    ): FloatArray? {
        // Only 1- or 2-byte samples are decoded. For example, 24 bits gives 3 and is rejected.
        val bytesPerSample = bitsPerSample / 8
        if (bytesPerSample != 1 && bytesPerSample != 2) {
            Timber.e("Unsupported bits per sample: $bitsPerSample")
            return null
        }
        val bytesPerFrame = bytesPerSample * channels
        // For example, 1,000 bytes of 16-bit stereo is 4 bytes per frame, giving 250 frames.
        val totalFrames = dataBytes / bytesPerFrame
        if (totalFrames <= 0) {
            Timber.e("WAV data chunk holds no frames")
            return null
        }
        rejectIfExceedsAvailableHeap(totalFrames)

        val samples = FloatArray(totalFrames.toInt())

        // Buffer must contain a whole number of frames so channels stay aligned.
        val chunkSize = COPY_BUFFER_BYTES - (COPY_BUFFER_BYTES % bytesPerFrame)
        // For example, 3 channels at 16 bits is a 6-byte frame, and 65536 % 6 = 4, so the buffer
        // is 65532 bytes.
        val copy = ByteArray(chunkSize)

        var remaining = dataBytes
        var sampleIndex = 0
        var sampleOffset = 0

        // Stops once the array is full, even if declared bytes remain.
        while (remaining > 0 && sampleIndex < samples.size) {
            val want = minOf(remaining.toLong(), chunkSize.toLong()).toInt()
            val got = input.read(copy, 0, want)
            // A return of -1 means end of stream. A truncated file yields fewer samples than
            // allocated.
            if (got <= 0) break
            // Trim to a frame boundary.
            val usable = got - (got % bytesPerFrame)
            while (sampleOffset < usable && sampleIndex < samples.size) {
                var sum = 0f
                for (channel in 0 until channels) {
                    val s: Float = when (bytesPerSample) {
                        2 -> littleEndianShortSigned(copy, sampleOffset + channel * 2).toFloat() / 32767f
                        else -> (((copy[sampleOffset + channel].toInt() and 0xFF) - 128).toFloat()) / 127f
                    }
                    sum += s
                }
                // Channels are averaged, so 0.5 and -0.5 give 0.
                samples[sampleIndex] = sum / channels
                sampleOffset += bytesPerFrame
                sampleIndex++
            }
            remaining -= got
            // Each read refills the buffer from index 0, so the frame offset restarts.
            sampleOffset = 0
        }

        if (sampleIndex == 0) {
            Timber.e("WAV data chunk produced no samples")
            return null
        }
        // The array is trimmed only when the stream ended before filling it.
        return if (sampleIndex == samples.size) samples else samples.copyOf(sampleIndex)
    }

    /**
     * Fails fast — before any large allocation — when holding [totalFrames]
     * samples as floats would not fit in the heap the runtime still has free.
     *
     * Free heap is the runtime's maxMemory() minus the in-use heap
     * (totalMemory - freeMemory).
     */
    private fun rejectIfExceedsAvailableHeap(totalFrames: Long) {
        val runtime = Runtime.getRuntime()
        val ceiling = runtime.maxMemory()
        val inUse = runtime.totalMemory() - runtime.freeMemory()
        val availableForUs = ceiling - inUse

        val bytesPerFloat = Float.SIZE_BYTES
        // For example, 1,000,000 frames need 4,000,000 bytes, logged as 3 MB because of integer
        // division.
        val needed = totalFrames * bytesPerFloat

        val neededMb = needed / (1024 * 1024)
        Timber.d(
            "WAV memory check: frames=$totalFrames need=${neededMb}MB " +
                "free=${availableForUs / (1024 * 1024)}MB max=${ceiling / (1024 * 1024)}MB"
        )
        // Use at most 70% of the free heap.
        val usableBudget = (availableForUs * 7) / 10
        // For example, 100 MB free allows at most 70 MB.
        require(needed <= usableBudget) {
            val availableMb = usableBudget / (1024 * 1024)
            "This audio file is too large for available memory (~${neededMb}MB needed, " +
                "~${availableMb}MB available). Try a shorter clip or close other apps."
        }
    }

    /**
     * Each byte is masked with 0xFF to stop sign extension from corrupting the higher bytes.
     */
    private fun littleEndianInt(bytes: ByteArray, offset: Int): Int =
        (bytes[offset].toInt() and 0xFF) or
            ((bytes[offset + 1].toInt() and 0xFF) shl 8) or
            ((bytes[offset + 2].toInt() and 0xFF) shl 16) or
            ((bytes[offset + 3].toInt() and 0xFF) shl 24)

    private fun littleEndianShort(bytes: ByteArray, offset: Int): Int =
        (bytes[offset].toInt() and 0xFF) or
            ((bytes[offset + 1].toInt() and 0xFF) shl 8)

    /**
     * Reinterprets the 16 bits as signed, so 0xFFFF becomes -1.
     */
    private fun littleEndianShortSigned(bytes: ByteArray, offset: Int): Int =
        littleEndianShort(bytes, offset).toShort().toInt()

    /** Reads exactly [length] bytes into [into]; returns false on EOF. */
    private fun readFully(input: InputStream, into: ByteArray, length: Int): Boolean {
        var read = 0
        while (read < length) {
            val got = input.read(into, read, length - read)
            // A return of 0 just loops again. Only a negative return means EOF.
            if (got < 0) return false
            read += got
        }
        return true
    }

    /**
     * Skips up to the given number of bytes and stops silently at EOF. A non-positive count does
     * nothing.
     */
    private fun skipExactly(input: InputStream, bytes: Long) {
        var remaining = bytes
        while (remaining > 0) {
            val skipped = input.skip(remaining)
            if (skipped <= 0) {
                // Some streams report 0 even before EOF; fall back to one-byte reads.
                if (input.read() < 0) return
                remaining--
            } else {
                remaining -= skipped
            }
        }
    }
}

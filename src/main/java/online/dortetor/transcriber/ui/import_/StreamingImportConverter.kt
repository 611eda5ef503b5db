/*
 * Turns an imported media file or content Uri into a WAV. Every path feeds float samples to a
 * single writer, which is finalized on success; on failure the partial output is deleted. Files
 * whose header reads as RIFF/WAVE are read whole, passed through AudioProcessor and written in
 * fixed-size chunks. Everything else is pulled through MediaExtractor and a MediaCodec decoder,
 * then downmixed and resampled per output buffer. Progress callbacks are invoked on the IO
 * dispatcher, and both loops check for coroutine cancellation between writes.
 */
package online.dortetor.transcriber.ui.import_

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.io.File
import java.nio.ByteOrder
import kotlin.math.floor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import online.dortetor.transcriber.audio.AudioProcessor
import online.dortetor.transcriber.audio.StreamingWhisperWavWriter
import online.dortetor.transcriber.audio.WavFileReader
import online.dortetor.transcriber.audio.WavStreamReader
import online.dortetor.transcriber.storage.FileManager
import timber.log.Timber

/**
 * Decodes an audio or video file (from a File or a content Uri) into a 16 kHz mono PCM16 WAV,
 * writing it incrementally through [StreamingWhisperWavWriter] and reporting progress 0..1.
 * WAV input is read by the app's own WAV code; other containers go through MediaExtractor and
 * MediaCodec one buffer at a time.
 */
class StreamingImportConverter(private val context: Context) {

    /**
     * Writes to the temp file FileManager creates with the "import_" prefix and never passes a
     * Uri, so the WAV fast path is available here.
     */
    suspend fun convertToWhisperWav(
        importedFile: File,
        onProgress: (Float, String) -> Unit
    ): Result<File> = decodeMediaToWhisperWav(
        inputFile = importedFile,
        inputUri = null,
        outputWavFile = FileManager(context).createTempAudioFile("import_"),
        onProgress = onProgress
    )

    /**
     * Callers pass either inputFile or inputUri, and a file takes precedence. Only a file is
     * checked for a WAV header, so a WAV behind a Uri goes through MediaCodec.
     */
    suspend fun decodeMediaToWhisperWav(
        inputFile: File?,
        inputUri: Uri?,
        outputWavFile: File,
        onProgress: (Float, String) -> Unit
    ): Result<File> = withContext(Dispatchers.IO) {
        val writer = StreamingWhisperWavWriter(outputWavFile)
        try {
            if (inputFile != null && isRiffWave(inputFile)) {
                decodeWav(inputFile, writer, onProgress)
            } else {
                decodeWithMediaCodec(inputFile, inputUri, writer, onProgress)
            }
            // The final 1f is reported here because the MediaCodec path reports progress only when
            // the track declares a duration, and its last value may be below 1.
            onProgress(1f, "Conversion complete")
            Result.success(writer.finalizeHeader())
        } catch (e: Exception) {
            Timber.e(e, "Streaming import conversion failed")
            writer.closeQuietly()
            // The partial output is deleted so a failed import leaves no half-written WAV behind.
            outputWavFile.delete()
            Result.failure(e)
        }
    }

    private fun isRiffWave(file: File): Boolean {
        val head = ByteArray(12)
        // A single read may return fewer than 12 bytes, and an empty file returns -1; either way
        // the check fails and the file falls through to MediaCodec.
        val read = file.inputStream().use { it.read(head) }
        // Bytes 0-3 must be "RIFF" and bytes 8-11 "WAVE"; bytes 4-7 hold the chunk size and are
        // not checked.
        return read == 12 && String(head, 0, 4, Charsets.US_ASCII) == "RIFF" &&
            String(head, 8, 4, Charsets.US_ASCII) == "WAVE"
    }

    private suspend fun decodeWav(
        file: File,
        writer: StreamingWhisperWavWriter,
        onProgress: (Float, String) -> Unit
    ) {
        onProgress(0f, "Reading WAV file...")
        val samples = WavStreamReader.read(file) ?: throw Exception("Invalid or unsupported WAV file")
        // If the header cannot be parsed, the samples are treated as already being at the target
        // rate.
        val sampleRate = WavFileReader.getWavHeader(file)?.sampleRate ?: AudioProcessor.WHISPER_SAMPLE_RATE
        val processed = AudioProcessor.processForWhisper(samples, sampleRate)
        // Writes and progress go in blocks of WHISPER_SAMPLE_RATE samples. For example, 40,000
        // processed samples with a 16,000 chunk are written as 16,000, 16,000 and 8,000, reporting
        // 0.4, 0.8 and 1.0.
        val chunk = AudioProcessor.WHISPER_SAMPLE_RATE
        var offset = 0
        while (offset < processed.size) {
            coroutineContextActive()
            val count = minOf(chunk, processed.size - offset)
            writer.writeFloatSamples(processed.copyOfRange(offset, offset + count))
            offset += count
            onProgress(offset.toFloat() / processed.size, "Converting audio...")
        }
    }

    private suspend fun decodeWithMediaCodec(
        inputFile: File?,
        inputUri: Uri?,
        writer: StreamingWhisperWavWriter,
        onProgress: (Float, String) -> Unit
    ) {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            when {
                inputFile != null -> extractor.setDataSource(inputFile.absolutePath)
                inputUri != null -> extractor.setDataSource(context, inputUri, null)
                else -> throw IllegalStateException("No input to decode")
            }
            // Only the first track whose MIME type starts with "audio/" is decoded, so the sound
            // of a video file is picked and any further audio tracks are ignored.
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: throw Exception("No audio track found in file")
            val format = extractor.getTrackFormat(track)
            extractor.selectTrack(track)
            // Duration is optional; when it is 0, no decode progress is reported.
            val durationUs = if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) else 0L
            // The track's rate and channel count are only a starting point; the decoder may report
            // different ones through INFO_OUTPUT_FORMAT_CHANGED.
            var sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            var resampler = LinearResampler(sampleRate)

            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            codec.configure(format, null, null, 0)
            codec.start()
            onProgress(0f, "Decoding audio...")

            val info = MediaCodec.BufferInfo()
            var inputDone = false
            var outputDone = false
            // Each pass feeds at most one input buffer and drains at most one output buffer, each
            // waiting up to TIMEOUT_US. The loop ends only when the decoder emits a buffer flagged
            // END_OF_STREAM, not when input runs out.
            while (!outputDone) {
                coroutineContextActive()
                if (!inputDone) {
                    val inIndex = codec.dequeueInputBuffer(TIMEOUT_US)
                    if (inIndex >= 0) {
                        val size = extractor.readSampleData(codec.getInputBuffer(inIndex)!!, 0)
                        // A negative size means the extractor has no more samples, so one empty
                        // buffer carrying END_OF_STREAM is queued and no further input is offered.
                        if (size < 0) {
                            codec.queueInputBuffer(inIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            codec.queueInputBuffer(inIndex, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                val outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US)
                // A new output format replaces the resampler, dropping the position and last
                // sample carried over from earlier buffers. Other negative codes fall through, and
                // the loop simply tries again.
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    val out = codec.outputFormat
                    if (out.containsKey(MediaFormat.KEY_SAMPLE_RATE)) sampleRate = out.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    if (out.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) channels = out.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    resampler = LinearResampler(sampleRate)
                } else if (outIndex >= 0) {
                    if (info.size > 0) {
                        val buffer = codec.getOutputBuffer(outIndex)!!
                        buffer.position(info.offset)
                        buffer.limit(info.offset + info.size)
                        // Output is read as interleaved 16-bit little-endian PCM. The integer
                        // division for frames drops any incomplete trailing frame.
                        val shorts = buffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                        val frames = shorts.remaining() / channels
                        // Channels are scaled to about -1..1 and averaged into mono. A stereo
                        // frame of 16384 and -16384 becomes 0, and 32767 on both channels becomes
                        // 1.0.
                        val mono = FloatArray(frames) { f ->
                            var sum = 0f
                            for (c in 0 until channels) sum += shorts.get(f * channels + c) / 32767f
                            sum / channels
                        }
                        writer.writeFloatSamples(resampler.process(mono))
                        if (durationUs > 0) {
                            // Progress is this buffer's presentation time over the track duration,
                            // clamped to 0..1.
                            onProgress((info.presentationTimeUs.toFloat() / durationUs).coerceIn(0f, 1f), "Decoding audio...")
                        }
                    }
                    // Every dequeued output buffer, empty or not, is handed back to the codec so
                    // it can be refilled.
                    codec.releaseOutputBuffer(outIndex, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outputDone = true
                }
            }
        } finally {
            try {
                codec?.stop()
                codec?.release()
            } catch (_: Exception) {
            }
            // The extractor is released after the codec cleanup whether decoding succeeded, failed
            // or was cancelled.
            extractor.release()
        }
    }

    /**
     * Throws CancellationException when the calling coroutine's job has been cancelled, aborting
     * the loop before the next write.
     */
    private suspend fun coroutineContextActive() = kotlin.coroutines.coroutineContext.ensureActive()

    /** Linear-interpolating resampler to 16 kHz that carries its position across buffers. */
    private class LinearResampler(inputRate: Int) {
        // step is how far the input position advances per output sample. 48000 Hz gives 3.0, 44100
        // Hz about 2.756, and 8000 Hz gives 0.5.
        private val step = inputRate.toDouble() / AudioProcessor.WHISPER_SAMPLE_RATE
        private var position = 0.0
        private var previous = 0f

        fun process(input: FloatArray): FloatArray {
            if (input.isEmpty()) return input
            // input.size / step plus 2 bounds the output count; with step 3 and 10 inputs it
            // allows 5, and count < out.size keeps writes inside that bound.
            val out = FloatArray((input.size / step).toInt() + 2)
            var count = 0
            // An output sample is produced only while both neighbours exist, so the last input
            // sample is used only as the left neighbour on the next call.
            while (position < input.size - 1 && count < out.size) {
                val i = floor(position).toInt()
                val frac = (position - i).toFloat()
                // A position between -1 and 0 interpolates from the previous buffer's last sample
                // towards input[0].
                val a = if (i < 0) previous else input[i]
                out[count++] = a + (input[i + 1] - a) * frac
                position += step
            }
            previous = input[input.size - 1]
            // Rebasing the position onto the next buffer keeps spacing even across calls. With
            // step 3 and 10 inputs, positions 0, 3 and 6 are output, the loop stops at 9, and the
            // next call starts at -1 using the saved sample.
            position -= input.size
            return out.copyOf(count)
        }
    }

    private companion object {
        /**
         * Each dequeue call waits at most 10 ms, so an idle pass takes at most about 20 ms before
         * cancellation is checked again.
         */
        const val TIMEOUT_US = 10_000L
    }
}

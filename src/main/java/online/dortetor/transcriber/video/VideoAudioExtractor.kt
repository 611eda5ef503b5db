/*
 * Turns the audio of a video file into input for Whisper and reports each run as a Flow of
 * VideoImportResult events: Progress updates, then one Success or Error. extractAudioToWavFile
 * hands the work to StreamingImportConverter, which writes a WAV file. extractAudio decodes in
 * memory instead. It picks the first audio track with MediaExtractor, and extractAndDecodeAudio
 * runs a MediaCodec loop that also writes the decoder's output sample rate and channel count back
 * into the shared track format. processOutputBuffer turns each 16-bit output buffer into floats,
 * and convertToPCM then mixes to mono and resamples to 16 kHz. getVideoMetadata opens the file on
 * its own and does not share state with the decoding paths.
 */
package online.dortetor.transcriber.video

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import online.dortetor.transcriber.ui.import_.StreamingImportConverter
import online.dortetor.transcriber.video.model.VideoImportMetadata
import online.dortetor.transcriber.video.model.VideoImportProgress
import online.dortetor.transcriber.video.model.VideoImportResult
import online.dortetor.transcriber.video.model.VideoProcessingStage
import timber.log.Timber

/**
 * Handles extraction and conversion of audio from video files
 * Streams through the video file without loading it entirely into memory
 */
class VideoAudioExtractor(private val context: Context) {

    /**
     * Constants shared by the decode loop and the conversion steps.
     */
    companion object {
        /**
         * Wait, in microseconds, for each dequeueInputBuffer and dequeueOutputBuffer call: 10000
         * µs is 10 ms, so one loop pass can block for up to about 20 ms.
         */
        private const val TIMEOUT_US = 10000L
        /**
         * Target rate used by convertToPCM; any other decoded rate is resampled to it.
         */
        private const val WHISPER_SAMPLE_RATE = 16000
        private const val TARGET_CHANNELS = 1
        /**
         * Divides each output buffer's byte size to get its sample count, so a 4096-byte buffer
         * gives 2048 floats.
         */
        private const val BYTES_PER_SAMPLE = 2 // 16-bit audio
    }

    /**
     * Decodes the payload's audio straight into a Whisper-ready WAV file, reporting progress along the way
     */
    fun extractAudioToWavFile(
        payload: VideoImportPayload,
        outputFile: File
    ): Flow<VideoImportResult<File>> = callbackFlow {
        // Any exception from the converter becomes an Error event rather than failing the flow.
        try {
            Timber.Forest.d("[VIDEO_EXTRACT] Streaming extract to WAV: ${payload.displayName}")
            // trySend never suspends, so progress reporting never holds back the conversion
            // callback.
            trySend(VideoImportResult.Progress(VideoImportProgress(VideoProcessingStage.AUDIO_EXTRACTION, 0f, "Extracting audio from video...")))

            val converter = StreamingImportConverter(context)
            val result = converter.decodeMediaToWhisperWav(
                inputFile = payload.localFile,
                inputUri = payload.contentUri,
                outputWavFile = outputFile
            ) { progress, message ->
                trySend(VideoImportResult.Progress(VideoImportProgress(VideoProcessingStage.AUDIO_EXTRACTION, progress.toFloat(), message)))
            }

            // The converter's Result maps to exactly one terminal event: a final progress event
            // and Success, or an Error whose message falls back to a fixed text.
            result.fold(
                onSuccess = { wavFile ->
                    trySend(VideoImportResult.Progress(VideoImportProgress(VideoProcessingStage.AUDIO_CONVERSION, 1f, "Audio extraction complete")))
                    trySend(VideoImportResult.Success(wavFile))
                },
                onFailure = { e ->
                    trySend(VideoImportResult.Error(e.message ?: "Failed to extract audio from video", e))
                }
            )
        } catch (e: Exception) {
            Timber.Forest.e(e, "[VIDEO_EXTRACT] Streaming extract failed")
            trySend(VideoImportResult.Error("Failed to extract audio: ${e.message}", e))
        }

        // close ends the channel once the terminal event has been sent, and awaitClose then
        // returns at once; callbackFlow throws if its block ends without awaitClose.
        close()
        awaitClose { }
    }.flowOn(Dispatchers.IO)
    
    /**
     * Extracts audio from video file and converts to PCM format suitable for Whisper
     */
    fun extractAudio(videoFile: File): Flow<VideoImportResult<FloatArray>> = flow {
        // Setup or decode exceptions are caught at the end and emitted as an Error event, so
        // collectors see a result rather than an exception.
        try {
            Timber.Forest.d("[VIDEO_EXTRACT] Starting audio extraction from video: ${videoFile.name}")
            Timber.Forest.d("[VIDEO_EXTRACT] Video file path: ${videoFile.absolutePath}")
            Timber.Forest.d("[VIDEO_EXTRACT] Video file size: ${videoFile.length()} bytes")
            Timber.Forest.d("[VIDEO_EXTRACT] Video file exists: ${videoFile.exists()}")
            Timber.Forest.d("[VIDEO_EXTRACT] Video file readable: ${videoFile.canRead()}")
            
            // Progress fractions run in fixed steps (0.1, 0.2, 0.3, 0.8, 0.85, 1.0) and do not
            // follow how much of the track has been decoded.
            emit(VideoImportResult.Progress(VideoImportProgress(
                VideoProcessingStage.AUDIO_EXTRACTION, 0.1f, "Analyzing video file..."
            )))
            
            // Create media extractor
            val extractor = MediaExtractor()
            // The inner try/finally releases the extractor on every exit, including the early
            // returns after an Error event.
            try {
                Timber.Forest.d("[VIDEO_EXTRACT] Setting data source for MediaExtractor")
                extractor.setDataSource(videoFile.absolutePath)
                Timber.Forest.d("[VIDEO_EXTRACT] MediaExtractor data source set successfully")
                
                // Find audio track
                val trackCount = extractor.trackCount
                Timber.Forest.d("[VIDEO_EXTRACT] Total tracks found: $trackCount")
                var audioTrackIndex = -1
                var audioFormat: MediaFormat? = null
                
                // Only the first track whose MIME starts with "audio/" is used; any later audio
                // tracks are ignored.
                for (i in 0 until trackCount) {
                    val format = extractor.getTrackFormat(i)
                    val mime = format.getString(MediaFormat.KEY_MIME)
                    Timber.Forest.d("[VIDEO_EXTRACT] Track $i: MIME=$mime")
                    if (mime?.startsWith("audio/") == true) {
                        audioTrackIndex = i
                        audioFormat = format
                        Timber.Forest.d("[VIDEO_EXTRACT] Found audio track $i with MIME: $mime")
                        break
                    }
                }
                
                // When no track matches, a single Error is emitted and the flow ends without a
                // Success.
                if (audioTrackIndex == -1 || audioFormat == null) {
                    Timber.Forest.e("[VIDEO_EXTRACT] No audio track found in video file")
                    emit(VideoImportResult.Error("No audio track found in video file"))
                    return@flow
                }
                
                emit(VideoImportResult.Progress(VideoImportProgress(
                    VideoProcessingStage.AUDIO_EXTRACTION, 0.2f, "Found audio track, preparing decoder..."
                )))
                
                // Select audio track
                extractor.selectTrack(audioTrackIndex)
                
                // Get audio properties
                val sampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                // Read here only for logging; the values passed to convertToPCM are read again
                // after decoding.
                val channelCount = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                // A missing duration becomes 0 and is only logged and passed on to the decoder.
                val duration = if (audioFormat.containsKey(MediaFormat.KEY_DURATION)) {
                    audioFormat.getLong(MediaFormat.KEY_DURATION)
                } else 0L
                
                Timber.Forest.d("[VIDEO_EXTRACT] Audio properties: sampleRate=$sampleRate, channels=$channelCount, duration=${duration / 1000}ms")
                
                emit(VideoImportResult.Progress(VideoImportProgress(
                    VideoProcessingStage.AUDIO_EXTRACTION, 0.3f, "Decoding audio track..."
                )))
                
                // Extract and decode audio data
                val audioData = extractAndDecodeAudio(extractor, audioFormat, duration)
                
                emit(VideoImportResult.Progress(VideoImportProgress(
                    VideoProcessingStage.AUDIO_EXTRACTION, 0.8f, "Audio extraction completed..."
                )))
                
                // An empty result (no decoded output, or buffers too short to hold one sample) is
                // reported as an error instead of passing zero samples on.
                if (audioData.isEmpty()) {
                    Timber.Forest.e("[VIDEO_EXTRACT] Failed to extract audio data from video - audioData is empty")
                    emit(VideoImportResult.Error("Failed to extract audio data from video"))
                    return@flow
                }
                
                Timber.Forest.d("[VIDEO_EXTRACT] Successfully extracted ${audioData.size} audio samples")
                
                // Convert to Whisper format (16kHz, mono)
                emit(VideoImportResult.Progress(VideoImportProgress(
                    VideoProcessingStage.AUDIO_CONVERSION, 0.85f, "Converting audio to Whisper format..."
                )))
                
                // Conversion uses the sample rate and channel count left in the track format
                // after decoding, which reflect the decoder's output format.
                val convertedAudio = convertToPCM(
                    audioData,
                    audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                    audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                )
                
                Timber.Forest.d("[VIDEO_EXTRACT] Audio extraction completed: ${convertedAudio.size} samples")
                Timber.Forest.d("[VIDEO_EXTRACT] Conversion successful - ready for Whisper processing")
                
                emit(VideoImportResult.Progress(VideoImportProgress(
                    VideoProcessingStage.AUDIO_CONVERSION, 1.0f, "Audio extraction complete"
                )))
                
                // The Success payload is mono float samples at 16 kHz, roughly in the range −1 to
                // 1.
                emit(VideoImportResult.Success(convertedAudio))
            } finally {
                // Released here, after extractAndDecodeAudio has finished reading samples from
                // this extractor.
                extractor.release()
            }
            
        } catch (e: Exception) {
            Timber.Forest.e(e, "[VIDEO_EXTRACT] ERROR: Exception during audio extraction")
            Timber.Forest.e("[VIDEO_EXTRACT] ERROR: Exception type: ${e.javaClass.simpleName}")
            Timber.Forest.e("[VIDEO_EXTRACT] ERROR: Exception message: ${e.message}")
            Timber.Forest.e("[VIDEO_EXTRACT] ERROR: Stack trace: ${e.stackTraceToString()}")
            emit(VideoImportResult.Error("Failed to extract audio: ${e.message}", e))
        }
    }.flowOn(Dispatchers.Default)
    
    /**
     * Extracts audio track and decodes it to PCM format
     */
    private suspend fun extractAndDecodeAudio(
        extractor: MediaExtractor,
        audioFormat: MediaFormat,
        totalDuration: Long
    ): FloatArray = withContext(Dispatchers.Default) {
        
        Timber.Forest.d("[DECODE] Starting audio decode process")
        Timber.Forest.d("[DECODE] Duration: ${totalDuration / 1000}ms")
        
        // Create decoder for the audio format
        val audioMimeType = audioFormat.getString(MediaFormat.KEY_MIME) ?: "audio/unknown"
        Timber.Forest.d("[DECODE] Creating decoder for MIME: $audioMimeType")
        // Throws if the device has no decoder for the MIME type; the exception reaches
        // extractAudio's catch and becomes an Error event.
        val decoder = MediaCodec.createDecoderByType(audioMimeType)
        Timber.Forest.d("[DECODE] Decoder created successfully")
        
        val audioData = mutableListOf<FloatArray>()
        
        try {
            Timber.Forest.d("[DECODE] Configuring decoder...")
            // Configured straight from the track format with no output surface, so decoded audio
            // stays in byte buffers.
            decoder.configure(audioFormat, null, null, 0)
            Timber.Forest.d("[DECODE] Starting decoder...")
            decoder.start()
            Timber.Forest.d("[DECODE] Decoder started successfully")
            
            // The buffer arrays are fetched once after start and indexed by the indices the
            // dequeue calls return.
            val inputBuffers = decoder.inputBuffers
            val outputBuffers = decoder.outputBuffers
            val bufferInfo = MediaCodec.BufferInfo()
            
            var inputEOS = false
            var outputEOS = false
            var totalSamples = 0L
            var loopCount = 0
            
            // Each pass offers at most one compressed sample to the decoder and takes at most one
            // decoded buffer, until the decoder flags end of stream on its output.
            while (!outputEOS) {
                loopCount++
                if (loopCount % 1000 == 0) {
                    Timber.Forest.d("[DECODE] Processing loop iteration: $loopCount")
                }
                
                // Fill input buffer
                if (!inputEOS) {
                    // A negative index means no input buffer freed up within the timeout; input is
                    // retried on the next pass.
                    val inputBufferIndex = decoder.dequeueInputBuffer(TIMEOUT_US)
                    if (inputBufferIndex >= 0) {
                        val inputBuffer = inputBuffers[inputBufferIndex]
                        val sampleSize = extractor.readSampleData(inputBuffer, 0)
                        
                        // readSampleData returns a negative size once the track is exhausted; an
                        // empty buffer flagged END_OF_STREAM tells the decoder to flush what it
                        // still holds.
                        if (sampleSize < 0) {
                            Timber.Forest.d("[DECODE] Reached end of input stream")
                            decoder.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputEOS = true
                        } else {
                            // The extractor's timestamp goes with each sample; advance must
                            // follow, or the same sample would be read again.
                            decoder.queueInputBuffer(inputBufferIndex, 0, sampleSize, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                
                // Process output buffer
                val outputBufferIndex = decoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_US)
                when {
                    outputBufferIndex >= 0 -> {
                        val outputBuffer = outputBuffers[outputBufferIndex]
                        
                        // Buffers with zero size, such as a bare end-of-stream buffer, are
                        // released without adding samples.
                        if (bufferInfo.size > 0) {
                            // Convert buffer to float array
                            val pcmData = processOutputBuffer(outputBuffer, bufferInfo)
                            if (pcmData.isNotEmpty()) {
                                audioData.add(pcmData)
                                totalSamples += pcmData.size
                                
                                if (audioData.size % 100 == 0) {
                                    Timber.Forest.d("[DECODE] Processed ${audioData.size} audio chunks, $totalSamples total samples")
                                }
                            }
                        }
                        
                        // Each output buffer must be returned to the codec whether or not it held
                        // data, or the decoder runs out of output buffers; false means nothing is
                        // rendered.
                        decoder.releaseOutputBuffer(outputBufferIndex, false)
                        
                        // The end-of-stream flag is checked after release so that a final buffer
                        // carrying both data and the flag still keeps its samples.
                        if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                            outputEOS = true
                        }
                    }
                    
                    // The new output format's sample rate and channel count are copied into the
                    // track format, which the caller reads for conversion. The decode below still
                    // assumes 16-bit little-endian PCM.
                    outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val newFormat = decoder.outputFormat
                        Timber.Forest.d("Output format changed: $newFormat")
                        if (newFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                            audioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, newFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE))
                        }
                        if (newFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                            audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, newFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT))
                        }
                    }
                    
                    outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                        // No output available, continue
                    }
                }
            }
            
            // Combine all audio data
            Timber.Forest.d("[DECODE] Combining ${audioData.size} audio chunks into final array")
            // Chunks are joined in decode order; with 3 chunks of 2048 samples the array holds
            // 6144 floats, and chunk k starts at offset 2048·k.
            val totalSampleCount = totalSamples.toInt()
            val combinedAudio = FloatArray(totalSampleCount)
            var offset = 0
            
            for (chunk in audioData) {
                chunk.copyInto(combinedAudio, offset)
                offset += chunk.size
            }
            
            Timber.Forest.d("[DECODE] Successfully decoded ${combinedAudio.size} audio samples from video")
            return@withContext combinedAudio
            
        } finally {
            // stop and release errors are logged and swallowed so that a cleanup failure does not
            // replace the decoded result or the original exception.
            try {
                Timber.Forest.d("[DECODE] Stopping and releasing decoder...")
                decoder.stop()
                decoder.release()
                Timber.Forest.d("[DECODE] Decoder cleaned up successfully")
            } catch (e: Exception) {
                Timber.Forest.w(e, "[DECODE] Error releasing decoder: ${e.message}")
            }
        }
    }
    
    /**
     * Processes output buffer and converts to float array
     */
    private fun processOutputBuffer(
        buffer: java.nio.ByteBuffer,
        bufferInfo: MediaCodec.BufferInfo
    ): FloatArray {
        
        // Reads begin at the buffer's offset and copy exactly size bytes, the span the decoder
        // marked as valid.
        buffer.position(bufferInfo.offset)
        
        // Read data as bytes first
        val bytes = ByteArray(bufferInfo.size)
        buffer.get(bytes, 0, bufferInfo.size)
        
        // Create float array with buffer data
        val floatArray = FloatArray(bufferInfo.size / BYTES_PER_SAMPLE)
        
        // Simple conversion from byte array to float array
        val byteBuffer = java.nio.ByteBuffer.wrap(bytes)
        // Each pair of bytes is read as a little-endian signed 16-bit sample.
        byteBuffer.order(java.nio.ByteOrder.LITTLE_ENDIAN)
        
        // Assume 16-bit PCM format
        for (i in floatArray.indices) {
            if (byteBuffer.hasRemaining()) {
                // Dividing by 32767 maps samples to about −1.0 to 1.0; for example, bytes 0x00
                // 0x40 give 16384, which becomes about 0.5. With an odd byte count, the last byte
                // is left over and ignored.
                val sample = byteBuffer.short.toFloat() / Short.MAX_VALUE
                floatArray[i] = sample
            }
        }
        
        return floatArray
    }
    
    /**
     * Converts audio data to Whisper format (16kHz, mono)
     */
    private fun convertToPCM(
        audioData: FloatArray,
        originalSampleRate: Int,
        originalChannels: Int
    ): FloatArray {
        
        // Mixing comes first, so resampling handles one channel instead of several: 1 s of 44100
        // Hz stereo is 88200 floats, then 44100 after mixing, then 16000 after resampling.
        var processedAudio = audioData
        
        // Convert to mono if stereo
        if (originalChannels > 1) {
            processedAudio = convertToMono(processedAudio, originalChannels)
            Timber.Forest.d("Converted from $originalChannels channels to mono")
        }
        
        // Resample if needed
        if (originalSampleRate != WHISPER_SAMPLE_RATE) {
            processedAudio = resampleAudio(processedAudio, originalSampleRate, WHISPER_SAMPLE_RATE)
            Timber.Forest.d("Resampled from ${originalSampleRate}Hz to ${WHISPER_SAMPLE_RATE}Hz")
        }
        
        return processedAudio
    }
    
    /**
     * Converts multi-channel audio to mono by averaging
     */
    private fun convertToMono(audioData: FloatArray, channels: Int): FloatArray {
        // Input is taken to be interleaved frames: channels consecutive floats per time step.
        if (channels == 1) return audioData
        
        // Integer division drops a trailing partial frame, so 5 stereo floats give 2 mono samples.
        val monoSize = audioData.size / channels
        val monoData = FloatArray(monoSize)
        
        for (i in 0 until monoSize) {
            var sum = 0f
            for (ch in 0 until channels) {
                sum += audioData[i * channels + ch]
            }
            // The result is the plain average: the stereo frame (0.2, 0.4) becomes 0.3.
            monoData[i] = sum / channels
        }
        
        return monoData
    }
    
    /**
     * Simple audio resampling using linear interpolation
     */
    private fun resampleAudio(audioData: FloatArray, originalRate: Int, targetRate: Int): FloatArray {
        if (originalRate == targetRate) return audioData
        
        // ratio is output samples per input sample; for 48000 to 16000 it is 1/3, so 48000 input
        // floats give 16000 output floats.
        val ratio = targetRate.toDouble() / originalRate.toDouble()
        val outputSize = (audioData.size * ratio).toInt()
        val resampled = FloatArray(outputSize)
        
        for (i in resampled.indices) {
            // Each output sample maps back to a fractional input position; for 44100 to 16000, i =
            // 1 maps to about 2.756, which blends input 2 and input 3 with weight 0.756 on input
            // 3.
            val srcIndex = i / ratio
            val lowerIndex = srcIndex.toInt()
            val fraction = srcIndex - lowerIndex
            
            // Interpolation needs a next sample; at the final input index the sample is copied as
            // is.
            if (lowerIndex < audioData.size - 1) {
                // Linear interpolation
                val interpolated = audioData[lowerIndex] + (fraction * (audioData[lowerIndex + 1] - audioData[lowerIndex])).toFloat()
                resampled[i] = interpolated
            } else if (lowerIndex < audioData.size) {
                resampled[i] = audioData[lowerIndex]
            }
        }
        
        return resampled
    }
    
    /**
     * Gets basic video metadata
     */
    fun getVideoMetadata(videoFile: File): VideoImportMetadata? {
        // The extractor is declared outside the try so the finally block can release it even if
        // setDataSource throws.
        var extractor: MediaExtractor? = null
        
        return try {
            extractor = MediaExtractor()
            extractor.setDataSource(videoFile.absolutePath)
            
            val trackCount = extractor.trackCount
            var videoTrack: MediaFormat? = null
            var duration = 0L
            
            for (i in 0 until trackCount) {
                val format = extractor.getTrackFormat(i)
                val mime = format.getString(MediaFormat.KEY_MIME)
                
                // videoTrack keeps the first audio track's format; it only decides whether
                // metadata is returned at all.
                if (mime?.startsWith("audio/") == true && videoTrack == null) {
                    videoTrack = format
                }
                
                // The reported duration is the longest of all tracks that declare one, in
                // microseconds, so 12500000 µs becomes 12500 ms below.
                if (format.containsKey(MediaFormat.KEY_DURATION)) {
                    duration = maxOf(duration, format.getLong(MediaFormat.KEY_DURATION))
                }
            }
            
            // With no audio track, the result is null after a warning; any exception also gives
            // null.
            videoTrack?.let {
                VideoImportMetadata(
                    originalFileName = videoFile.name,
                    videoFormat = detectVideoFormat(videoFile.name),
                    videoDurationMs = duration / 1000,
                    fileSizeBytes = videoFile.length(),
                    audioExtractionDurationMs = 0L,
                    extractionMethod = "MediaExtractor/MediaCodec"
                )
            } ?: run {
                Timber.Forest.w("No audio track found for metadata extraction")
                null
            }
            
        } catch (e: Exception) {
            Timber.Forest.e(e, "Error extracting video metadata")
            null
        } finally {
            extractor?.release()
        }
    }
    
    /**
     * Detect video format from filename
     */
    private fun detectVideoFormat(filename: String): String {
        // Matching ignores case and uses only the text after the last dot, so "clip.backup.MOV"
        // gives MOV, and a name with no dot gives an empty extension and UNKNOWN.
        return when (filename.substringAfterLast('.', "").lowercase()) {
            "mp4" -> "MP4"
            "avi" -> "AVI"
            "mkv" -> "MKV"
            "mov" -> "MOV"
            "3gp" -> "3GP"
            "webm" -> "WEBM"
            "ogg" -> "OGG"
            else -> "UNKNOWN"
        }
    }
}

/*
 * Turns an imported audio file into a 16 kHz mono WAV for Whisper and returns the new temporary
 * file in a Result. Both public entry points first read sample rate, channels and duration with
 * getAudioInfo. They then decode the file into float samples (WavStreamReader for .wav names,
 * MediaExtractor plus MediaCodec for everything else), resample with
 * AudioProcessor.processForWhisper and write the output with AudioRecorder.saveToWavFile. The
 * progress variant also reports stages to a callback and hands imports of 50 MB or more, on disk
 * or estimated decoded, to StreamingImportConverter instead of decoding them in memory. Before an
 * in-memory MediaCodec decode, rejectIfExceedsAvailableHeap compares an estimated peak with the
 * free heap and throws IllegalArgumentException when it will not fit.
 */
package online.dortetor.transcriber.ui.components

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import online.dortetor.transcriber.audio.AudioProcessor
import online.dortetor.transcriber.audio.AudioRecorder
import online.dortetor.transcriber.audio.WavStreamReader
import online.dortetor.transcriber.storage.FileManager
import online.dortetor.transcriber.ui.import_.ImportProgressUpdate
import online.dortetor.transcriber.ui.import_.ImportStage
import online.dortetor.transcriber.ui.import_.StreamingImportConverter
import timber.log.Timber

/**
 * Each call creates and releases its own MediaExtractor, MediaCodec or MediaMetadataRetriever, so
 * no decoding state is kept between calls; the only fields are the context and a FileManager.
 */
class ImportedAudioProcessor(private val context: Context) {
    
    /**
     * Supplies the temporary output file that both public methods write the converted WAV into.
     */
    private val fileManager = FileManager(context)
    
    /**
     * Source properties found by getAudioInfo: durationMs is 0 when unknown, and format is a MIME
     * string, "audio/wav" for a parsed header, or "unknown".
     */
    data class AudioInfo(
        val sampleRate: Int,
        val channels: Int,
        val durationMs: Long,
        val format: String
    )
    
    /**
     * Runs on Dispatchers.IO. Exceptions thrown inside, including the IllegalArgumentException
     * from the heap check, are caught and come back as Result.failure, as do a missing or
     * unreadable file, a failed decode and a failed save. On success the Result holds the
     * temporary WAV created by fileManager.
     */
    suspend fun processImportedAudio(importedFile: File): Result<File> = withContext(Dispatchers.IO) {
        try {
            Timber.d("=== PROCESSING IMPORTED AUDIO ===")
            Timber.d("File: ${importedFile.name}")
            Timber.d("Size: ${importedFile.length()} bytes (${importedFile.length() / 1024}KB)")
            Timber.d("Path: ${importedFile.absolutePath}")
            Timber.d("Exists: ${importedFile.exists()}")
            Timber.d("Readable: ${importedFile.canRead()}")
            
            // Validate file
            if (!importedFile.exists()) {
                Timber.e("File does not exist!")
                return@withContext Result.failure(Exception("Audio file does not exist"))
            }
            
            if (!importedFile.canRead()) {
                Timber.e("File cannot be read!")
                return@withContext Result.failure(Exception("Cannot read audio file"))
            }
            
            // Get audio information
            Timber.d("Getting audio info...")
            val audioInfo = getAudioInfo(importedFile)
            Timber.d("Audio info: sampleRate=${audioInfo.sampleRate}, channels=${audioInfo.channels}, duration=${audioInfo.durationMs}ms, format=${audioInfo.format}")
            
            // Determine file extension
            val fileExtension = importedFile.name.lowercase().substringAfterLast(".")
            Timber.d("File extension: $fileExtension")
            
            // Decode audio file based on its extension
            Timber.d("Starting audio decoding...")
            // Replaced by the decoder's output rate, which can differ from the container's (HE-AAC)
            var sampleRate = audioInfo.sampleRate
            // .mp3 and every other extension take the same MediaExtractor path, which passes the
            // decoder's reported output rate back through the lambda; for .wav, sampleRate stays
            // the header value from getAudioInfo. A null result covers decode failures and
            // rejections such as no audio track or a duration over three hours.
            val audioData = when {
                importedFile.name.lowercase().endsWith(".wav") -> {
                    Timber.d("Decoding as WAV file")
                    WavStreamReader.read(importedFile)
                }
                importedFile.name.lowercase().endsWith(".mp3") -> {
                    Timber.d("Decoding as MP3 file using MediaCodec")
                    readAudioFileWithMediaExtractor(importedFile) { sampleRate = it }
                }
                else -> {
                    Timber.d("Decoding using MediaExtractor (format: $fileExtension)")
                    readAudioFileWithMediaExtractor(importedFile) { sampleRate = it }
                }
            }
            
            if (audioData == null) {
                Timber.e("Failed to decode audio data - audioData is null")
                Timber.e("File format may not be supported or file may be corrupted")
                return@withContext Result.failure(Exception("Failed to decode audio data from file. Format may not be supported."))
            }
            
            Timber.d("Successfully decoded ${audioData.size} audio samples (${audioData.size / audioInfo.sampleRate} seconds)")
            
            Timber.d("Processing audio for Whisper (converting to 16kHz mono)...")
            
            // Process audio for Whisper (16kHz mono)
            val processedAudio = AudioProcessor.processForWhisper(audioData, sampleRate)
            Timber.d("Processed audio: ${processedAudio.size} samples")
            
            // Create temporary file for processed audio
            Timber.d("Creating output file...")
            val outputFile = fileManager.createTempAudioFile()
            Timber.d("Output file path: ${outputFile.absolutePath}")
            
            // Save processed audio as WAV
            Timber.d("Saving as WAV file...")
            val success = AudioRecorder(context).saveToWavFile(processedAudio, outputFile)
            
            // The half-written temp file is deleted before the failure is returned, so the caller
            // gets no output file on this path.
            if (!success) {
                Timber.e("Failed to save processed audio to WAV file")
                outputFile.delete()
                return@withContext Result.failure(Exception("Failed to save processed audio file"))
            }
            
            Timber.d("=== PROCESSING COMPLETE ===")
            Timber.d("Output file: ${outputFile.name}, size: ${outputFile.length()} bytes")
            Result.success(outputFile)
            
        } catch (e: Exception) {
            // Also reached by the heap check's IllegalArgumentException, which this method returns
            // as a failure instead of letting it propagate.
            Timber.e(e, "=== ERROR PROCESSING AUDIO ===")
            Timber.e("Error type: ${e.javaClass.simpleName}")
            Timber.e("Error message: ${e.message}")
            Result.failure(e)
        }
    }
    
    /**
     * Same pipeline as processImportedAudio, with progress updates between the steps: LOADING_FILE
     * at 0.5 and 1.0, EXTRACTING_AUDIO at 0.3, 0.7 and 1.0, then CONVERTING_FORMAT at 0.3, 0.8 and
     * 1.0. Large imports skip the extraction stage and report CONVERTING_FORMAT from the streaming
     * converter. Failures are thrown inside the try and returned as Result.failure by the catch,
     * except IllegalArgumentException, which propagates to the caller. The direct onProgress calls
     * run on a Dispatchers.IO thread, not the caller's.
     */
    suspend fun processImportedAudioWithProgress(
        importedFile: File,
        onProgress: (ImportProgressUpdate) -> Unit
    ): Result<File> = withContext(Dispatchers.IO) {
        try {
            Timber.d("=== PROCESSING IMPORTED AUDIO WITH PROGRESS (thread=${Thread.currentThread().name}) ===")
            Timber.d("File: ${importedFile.name}, Size: ${importedFile.length()} bytes")
            
            // Stage 1: Loading File
            onProgress(ImportProgressUpdate(
                stage = ImportStage.LOADING_FILE,
                stageProgress = 0.5f,
                message = "Loading file..."
            ))
            
            // The thrown exception is caught below and returned as Result.failure, like every
            // other failure in this method except IllegalArgumentException.
            if (!importedFile.exists()) {
                Timber.e("File does not exist!")
                throw Exception("Audio file does not exist")
            }
            
            // Get audio information
            Timber.d("Getting audio info...")
            val audioInfo = getAudioInfo(importedFile)
            Timber.d("Audio info: sampleRate=${audioInfo.sampleRate}, channels=${audioInfo.channels}, duration=${audioInfo.durationMs}ms")
            
            // The duration is sent as null when metadata gave 0 or less.
            onProgress(ImportProgressUpdate(
                stage = ImportStage.LOADING_FILE,
                stageProgress = 1.0f,
                message = "File loaded successfully",
                durationMs = audioInfo.durationMs.takeIf { it > 0 }
            ))
            
            // Example: a one-hour 44.1 kHz stereo file estimates 3,600,000 × 44,100 × 2 × 2 / 1000
            // = 635,040,000 bytes, about 606 MB, and is streamed even when the compressed file is
            // small. A five-minute 16 kHz mono file estimates 9,600,000 bytes and is decoded in
            // memory.
            val estimatedDecodedBytes = estimatedDecodedBytes(audioInfo)
            // Large imports (50 MB on disk or decoded) are streamed to WAV instead of decoded in memory
            if (importedFile.length() >= 50L * 1024 * 1024 ||
                estimatedDecodedBytes >= 50L * 1024 * 1024
            ) {
                Timber.d("Large import (${importedFile.length() / 1024 / 1024}MB) — streaming decode to WAV")
                onProgress(ImportProgressUpdate(
                    stage = ImportStage.CONVERTING_FORMAT,
                    stageProgress = 0f,
                    message = "Processing large file (streaming)...",
                    durationMs = audioInfo.durationMs.takeIf { it > 0 }
                ))
                // The converter's (stageProgress, message) callback is wrapped into
                // CONVERTING_FORMAT updates, so progress stays in one stage for the whole
                // streaming conversion.
                val streamingConverter = StreamingImportConverter(context)
                val streamed = streamingConverter.convertToWhisperWav(importedFile) { stageProgress, message ->
                    Timber.tag("IMPORT_PROGRESS").d("streaming stageProgress=${(stageProgress * 100).toInt()}% msg=$message")
                    onProgress(ImportProgressUpdate(
                        stage = ImportStage.CONVERTING_FORMAT,
                        stageProgress = stageProgress,
                        message = message,
                        durationMs = audioInfo.durationMs.takeIf { it > 0 }
                    ))
                }
                // getOrThrow turns a converter failure into an exception. The catch below returns
                // it as Result.failure, or rethrows it if it is an IllegalArgumentException.
                val file = streamed.getOrThrow()
                onProgress(ImportProgressUpdate(
                    stage = ImportStage.CONVERTING_FORMAT,
                    stageProgress = 1.0f,
                    message = "Audio processing complete"
                ))
                // Returns the converter's file directly; the in-memory decode, processForWhisper
                // and saveToWavFile below do not run for large imports.
                return@withContext Result.success(file)
            }

            // Stage 2: Extracting Audio
            onProgress(ImportProgressUpdate(
                stage = ImportStage.EXTRACTING_AUDIO,
                stageProgress = 0.3f,
                message = "Extracting audio data..."
            ))
            
            // Determine file extension
            val fileExtension = importedFile.name.lowercase().substringAfterLast(".")
            Timber.d("File extension: $fileExtension, starting decoding...")
            
            // Decode audio file based on its extension
            // Replaced by the decoder's output rate, which can differ from the container's (HE-AAC)
            var sampleRate = audioInfo.sampleRate
            // As in processImportedAudio, only the .wav ending selects WavStreamReader; the .mp3
            // and other branches differ only in their progress message.
            val audioData = when {
                importedFile.name.lowercase().endsWith(".wav") -> {
                    onProgress(ImportProgressUpdate(
                        stage = ImportStage.EXTRACTING_AUDIO,
                        stageProgress = 0.7f,
                        message = "Reading WAV file..."
                    ))
                    Timber.d("Decoding as WAV file")
                    WavStreamReader.read(importedFile)
                }
                importedFile.name.lowercase().endsWith(".mp3") -> {
                    onProgress(ImportProgressUpdate(
                        stage = ImportStage.EXTRACTING_AUDIO,
                        stageProgress = 0.7f,
                        message = "Decoding MP3 file..."
                    ))
                    Timber.d("Decoding as MP3 file using MediaCodec")
                    readAudioFileWithMediaExtractor(importedFile) { sampleRate = it }
                }
                else -> {
                    onProgress(ImportProgressUpdate(
                        stage = ImportStage.EXTRACTING_AUDIO,
                        stageProgress = 0.7f,
                        message = "Decoding audio file..."
                    ))
                    Timber.d("Decoding using MediaExtractor (format: $fileExtension)")
                    readAudioFileWithMediaExtractor(importedFile) { sampleRate = it }
                }
            }
            
            // Thrown rather than returned, so the catch below logs it and wraps it in
            // Result.failure.
            if (audioData == null) {
                Timber.e("Failed to decode audio data - audioData is null")
                throw Exception("Failed to decode audio data from file. Format may not be supported.")
            }
            
            onProgress(ImportProgressUpdate(
                stage = ImportStage.EXTRACTING_AUDIO,
                stageProgress = 1.0f,
                message = "Audio extraction complete"
            ))
            
            Timber.d("Successfully decoded ${audioData.size} audio samples (${audioData.size / audioInfo.sampleRate} seconds)")
            
            // Stage 3: Converting Format
            onProgress(ImportProgressUpdate(
                stage = ImportStage.CONVERTING_FORMAT,
                stageProgress = 0.3f,
                message = "Converting to Whisper format..."
            ))
            
            Timber.d("Processing audio for Whisper (converting to 16kHz mono)...")
            
            // Process audio for Whisper (16kHz mono)
            val processedAudio = AudioProcessor.processForWhisper(audioData, sampleRate)
            Timber.d("Processed audio: ${processedAudio.size} samples")
            
            onProgress(ImportProgressUpdate(
                stage = ImportStage.CONVERTING_FORMAT,
                stageProgress = 0.8f,
                message = "Format conversion complete"
            ))
            
            // Create temporary file for processed audio
            Timber.d("Creating output file...")
            val outputFile = fileManager.createTempAudioFile()
            
            // Save processed audio as WAV
            Timber.d("Saving as WAV file...")
            val success = AudioRecorder(context).saveToWavFile(processedAudio, outputFile)
            
            // The partial temp file is removed before the exception turns into Result.failure
            // below.
            if (!success) {
                Timber.e("Failed to save processed audio to WAV file")
                outputFile.delete()
                throw Exception("Failed to save processed audio file")
            }
            
            onProgress(ImportProgressUpdate(
                stage = ImportStage.CONVERTING_FORMAT,
                stageProgress = 1.0f,
                message = "Audio processing complete"
            ))
            
            Timber.d("=== PROCESSING WITH PROGRESS COMPLETE ===")
            Timber.d("Output file: ${outputFile.name}, size: ${outputFile.length()} bytes")
            Result.success(outputFile)
            
        } catch (e: IllegalArgumentException) {
            // Rethrown so that the heap check's "too large for available memory" message reaches
            // the caller as an exception rather than as a Result; any other failure is logged and
            // wrapped below.
            throw e
        } catch (e: Exception) {
            Timber.e(e, "=== ERROR PROCESSING AUDIO WITH PROGRESS ===")
            Timber.e("Error type: ${e.javaClass.simpleName}")
            Timber.e("Error message: ${e.message}")
            e.printStackTrace()
            Result.failure(e)
        }
    }
    
    /**
     * Reads the bytes as 16-bit little-endian signed PCM and divides by 32767, so 0x7FFF maps to
     * 1.0 and -32768 to about -1.00003. An odd trailing byte is not read, because the array holds
     * size / 2 entries.
     */
    private fun convertBytesToFloats(audioBytes: ByteArray): FloatArray {
        val samples = FloatArray(audioBytes.size / 2)
        val buffer = ByteBuffer.wrap(audioBytes).order(ByteOrder.LITTLE_ENDIAN)
        
        for (i in samples.indices) {
            val sample = buffer.short.toFloat() / Short.MAX_VALUE.toFloat()
            samples[i] = sample
        }
        
        return samples
    }
    
    /**
     * For .wav names the header is tried first; otherwise, or when the header is rejected, the
     * container is read through MediaMetadataRetriever and MediaExtractor. Failures are absorbed:
     * missing pieces get defaults, and any exception gives AudioInfo(44100, 2, 0, "unknown"), so
     * callers always receive a value.
     */
    private fun getAudioInfo(file: File): AudioInfo {
        if (file.name.lowercase().endsWith(".wav")) {
            parseWavHeader(file)?.let {
                Timber.d("WAV header parsed successfully: $it")
                return it
            }
        }

        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.absolutePath)
            
            // Try to get sample rate from MediaExtractor
            val sampleRateFromExtractor = getAudioSampleRateFromExtractor(file)
            // The rate from MediaExtractor is used when it is not null. Otherwise the bitrate
            // metadata is divided by 32 and bucketed: 128000 / 32 = 4000 gives 11025, and
            // 1,411,200 / 32 = 44,100 gives 44100. A missing bitrate gives 44100, and a
            // non-numeric one makes toInt throw, which the outer catch turns into the all-default
            // AudioInfo.
            val sampleRate = sampleRateFromExtractor ?: run {
                // Fallback: estimate from the bitrate metadata
                val metadataSampleRate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)
                metadataSampleRate?.let {
                    val estimatedBitrate = it.toInt() / 32
                    when {
                        estimatedBitrate <= 12000 -> 11025
                        estimatedBitrate <= 20000 -> 16000
                        estimatedBitrate <= 25000 -> 22050
                        estimatedBitrate <= 50000 -> 44100
                        else -> 48000
                    }
                } ?: 44100 // Default fallback
            }
            
            // A missing or non-numeric duration becomes 0, which estimatedDecodedBytes treats as
            // no estimate and the progress updates send as null.
            val durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            val format = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE) ?: "unknown"
            // Both a null from the helper and any exception it still lets through give 2 channels.
            val channels = try {
                getAudioChannelCountFromExtractor(file) ?: 2
            } catch (e: Exception) {
                2 // Default fallback
            }
            
            Timber.d("MediaMetadataRetriever audio info: sampleRate=$sampleRate, channels=$channels, duration=$durationMs")
            AudioInfo(sampleRate, channels, durationMs, format)
        } catch (e: Exception) {
            Timber.w(e, "Failed to extract audio metadata, using defaults")
            AudioInfo(44100, 2, 0L, "unknown")
        } finally {
            // Runs on every path, including the all-default fallback, so the retriever is always
            // released.
            try {
                retriever.release()
            } catch (e: Exception) {
                Timber.w(e, "Failed to release MediaMetadataRetriever")
            }
        }
    }
    
    /**
     * Opens its own MediaExtractor and returns the channel count of the first track whose MIME
     * starts with "audio/". It returns null when there is no such track or anything throws,
     * including getInteger on a format that lacks the key.
     */
    private fun getAudioChannelCountFromExtractor(file: File): Int? {
        val extractor = MediaExtractor()
        return try {
            extractor.setDataSource(file.absolutePath)
            (0 until extractor.trackCount).map { extractor.getTrackFormat(it) }
                .firstOrNull { it.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true }
                ?.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        } catch (e: Exception) {
            Timber.w(e, "Failed to extract channel count with MediaExtractor")
            null
        } finally {
            try {
                extractor.release()
            } catch (e: Exception) {
                Timber.w(e, "Failed to release MediaExtractor")
            }
        }
    }

    /**
     * Same scan as getAudioChannelCountFromExtractor, but for the sample rate. The early return
     * inside the try still runs the finally, so the extractor is released on that path too.
     */
    private fun getAudioSampleRateFromExtractor(file: File): Int? {
        val extractor = MediaExtractor()
        return try {
            extractor.setDataSource(file.absolutePath)
            
            for (i in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(i)
                val mime = format.getString(MediaFormat.KEY_MIME)
                
                if (mime?.startsWith("audio/") == true) {
                    val sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    Timber.d("MediaExtractor found audio track: sampleRate=$sampleRate, mime=$mime")
                    return sampleRate
                }
            }
            null
        } catch (e: Exception) {
            Timber.w(e, "Failed to extract sample rate with MediaExtractor")
            null
        } finally {
            try {
                extractor.release()
            } catch (e: Exception) {
                Timber.w(e, "Failed to release MediaExtractor")
            }
        }
    }
    
    /**
     * Estimates the whole file decoded to 16-bit PCM, in bytes. An unknown duration gives 0, so
     * only the on-disk size can trigger streaming, and a channel count below 1 counts as 1.
     * Example: 300,000 ms at 48,000 Hz mono gives 300,000 × 48,000 × 1 × 2 / 1000 = 28,800,000
     * bytes, under the 50 MB threshold.
     */
    private fun estimatedDecodedBytes(info: AudioInfo): Long {
        if (info.durationMs <= 0L) return 0L
        val channels = info.channels.coerceAtLeast(1)
        // 16-bit PCM: 2 bytes per sample
        return info.durationMs * info.sampleRate * channels * 2L / 1000L
    }

    /**
     * Reads the first 44 bytes and accepts only the canonical layout: "RIFF" at 0, "WAVE" at 8,
     * "fmt " at 12 and PCM format code 1 at 20. Anything else returns null, so getAudioInfo falls
     * back to the media framework. The return null statements inside use exit parseWavHeader
     * itself, and use still closes the stream.
     */
    private fun parseWavHeader(file: File): AudioInfo? {
        return try {
            file.inputStream().use { inputStream ->
                val header = ByteArray(44) // Standard WAV header size
                val bytesRead = inputStream.read(header)
                
                if (bytesRead < 44) {
                    Timber.w("WAV file too small for complete header")
                    return null
                }
                
                // Verify RIFF header
                val riffId = String(header, 0, 4, Charsets.US_ASCII)
                val waveId = String(header, 8, 4, Charsets.US_ASCII)
                
                if (riffId != "RIFF" || waveId != "WAVE") {
                    Timber.w("Invalid WAV file format: $riffId, $waveId")
                    return null
                }
                
                // Verify fmt chunk
                val fmtId = String(header, 12, 4, Charsets.US_ASCII)
                if (fmtId != "fmt ") {
                    Timber.w("Invalid fmt chunk in WAV file")
                    return null
                }
                
                // Parse format chunk
                val buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
                // The fields from offset 20 to 35 are read in RIFF fmt order: format, channels,
                // sample rate, byte rate, block align and bits per sample, all little-endian.
                buffer.position(20) // fmt chunk data starts at offset 20
                
                val audioFormat = buffer.short
                val channels = buffer.short
                val sampleRate = buffer.int
                val byteRate = buffer.int
                val blockAlign = buffer.short
                val bitsPerSample = buffer.short
                
                Timber.d("WAV header: format=$audioFormat, channels=$channels, sampleRate=$sampleRate, bitsPerSample=$bitsPerSample")
                
                // Only support PCM format (format 1)
                if (audioFormat.toInt() != 1) {
                    Timber.w("Unsupported WAV format: $audioFormat (only PCM supported)")
                    return null
                }
                
                // Calculate duration
                val dataSize = file.length() - 44 // Subtract header size
                val bytesPerSample = bitsPerSample / 8
                val totalSamples = dataSize / (bytesPerSample * channels)
                val durationMs = (totalSamples * 1000) / sampleRate
                
                AudioInfo(
                    sampleRate = sampleRate,
                    channels = channels.toInt(),
                    durationMs = durationMs,
                    format = "audio/wav"
                )
            }
        } catch (e: Exception) {
            Timber.e(e, "Error parsing WAV header")
            null
        }
    }

    /**
     * Decodes the first audio track with MediaCodec into one mono FloatArray, averaging
     * interleaved channels per frame. It returns null for no audio track, a duration over three
     * hours, zero decoded samples or any failure other than IllegalArgumentException, which is
     * rethrown. onOutputSampleRate runs each time the decoder reports an output format that has a
     * sample rate, so it can run more than once.
     */
    private fun readAudioFileWithMediaExtractor(file: File, onOutputSampleRate: (Int) -> Unit): FloatArray? {
        val extractor = MediaExtractor()
        var decoder: MediaCodec? = null

        return try {
            Timber.d("=== Starting MediaExtractor decoding for: ${file.name} ===")

            // Set data source
            Timber.d("Setting data source: ${file.absolutePath}")
            extractor.setDataSource(file.absolutePath)

            // Find the audio track
            Timber.d("Track count: ${extractor.trackCount}")
            var audioTrackIndex = -1
            var format: MediaFormat? = null

            for (i in 0 until extractor.trackCount) {
                val trackFormat = extractor.getTrackFormat(i)
                val mime = trackFormat.getString(MediaFormat.KEY_MIME)
                Timber.d("Track $i: mime=$mime")

                if (mime?.startsWith("audio/") == true) {
                    Timber.d("Found audio track at index $i")
                    Timber.d("Audio format details: $trackFormat")
                    audioTrackIndex = i
                    format = trackFormat
                    break
                }
            }

            if (format == null) {
                Timber.e("No audio track found in file ${file.name}")
                return null
            }

            // Select the audio track
            extractor.selectTrack(audioTrackIndex)
            Timber.d("Selected audio track $audioTrackIndex")

            val mime = format.getString(MediaFormat.KEY_MIME) ?: ""
            // getInteger and getLong throw when a key is absent from the track format; that lands
            // in the generic catch and returns null. channelCount is a var because an
            // output-format change can replace it.
            val sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            Timber.d("Audio properties: mime=$mime, sampleRate=$sampleRate, channels=$channelCount")

            // Create decoder
            Timber.d("Creating MediaCodec for mime: $mime")
            decoder = MediaCodec.createDecoderByType(mime)
            // With a null surface, null crypto and flags 0, the codec is configured as a plain
            // decoder for this track's format.
            decoder.configure(format, null, null, 0)
            decoder.start()
            Timber.d("MediaCodec started successfully")

            // Estimation using MediaFormat duration
            val durationUs = format.getLong(MediaFormat.KEY_DURATION)
            val durationSeconds = durationUs / 1_000_000.0
            val durationMinutes = durationSeconds / 60.0
            Timber.d("Duration from MediaFormat: $durationUs us = ${durationSeconds}s = $durationMinutes min")
            
            // Get bitrate if available
            val bitRate = if (format.containsKey(MediaFormat.KEY_BIT_RATE)) {
                format.getInteger(MediaFormat.KEY_BIT_RATE)
            } else {
                128000 // Default fallback
            }
            
            // Estimate sample counts from duration, sample rate and channel count
            val estimatedStereoSamples = (durationSeconds * sampleRate * channelCount).toLong()
            val estimatedMonoSamples = estimatedStereoSamples / channelCount
            val estimatedSizeMB = (estimatedStereoSamples * 4) / 1024 / 1024
            val finalSizeMB = (estimatedMonoSamples * 4) / 1024 / 1024
            
            Timber.d("Audio estimation:")
            Timber.d("  Bitrate: ${bitRate / 1000}kbps")
            Timber.d("  Duration: ${durationSeconds}s (${durationMinutes} minutes)")
            Timber.d("  Stereo samples: $estimatedStereoSamples (~${estimatedSizeMB}MB)")
            Timber.d("  Mono samples (after conversion): $estimatedMonoSamples (~${finalSizeMB}MB)")
            
            Timber.d("Duration: ${durationMinutes.toInt()} minutes")
            Timber.d("File size: ${file.length() / 1024 / 1024}MB")

            val chunkDurationMinutes = 10.0
            // Example: 44,100 Hz stereo gives 44,100 × 60 × 10 × 2 = 52,920,000 interleaved
            // samples per ten-minute chunk, about 201 MB at 4 bytes each.
            val maxSamplesPerChunk = (sampleRate * 60 * chunkDurationMinutes * channelCount).toInt()
            val chunkSizeMB = (maxSamplesPerChunk * 4) / 1024 / 1024

            Timber.d("Chunked processing strategy:")
            Timber.d("  Chunk duration: ${chunkDurationMinutes} minutes")
            Timber.d("  Max samples per chunk: $maxSamplesPerChunk (~${chunkSizeMB}MB)")
            Timber.d("  Estimated chunks needed: ${(durationSeconds / (chunkDurationMinutes * 60)).toInt() + 1}")

            val durationHours = durationMinutes / 60.0
            val maxDuration = 3.0
            // Example: a 3 h 10 min file gives 190 / 60 ≈ 3.17 hours and returns null before any
            // decoding. The callers report that as a failed decode.
            if (durationHours > maxDuration) {
                Timber.e("Audio file too long: $durationHours hours")
                Timber.e("Maximum supported duration: $maxDuration hours")
                return null
            }

            Timber.d("Duration check passed (limit: $maxDuration hours)")

            // The estimate counts mono samples (channels averaged), which is what the decode
            // loop stores.
            rejectIfExceedsAvailableHeap(estimatedMonoSamples)

            // chunkedSamples keeps each decoded buffer as its own mono array.
            // totalSamplesProcessed counts mono samples, while currentChunkSamples counts
            // interleaved ones.
            val chunkedSamples = mutableListOf<FloatArray>()
            var totalSamplesProcessed = 0L
            var currentChunkSamples = 0L

            val bufferInfo = MediaCodec.BufferInfo()
            var inputEOS = false
            var outputEOS = false

            Timber.d("Starting chunked decode loop (max $maxSamplesPerChunk samples per chunk)...")

            // Synchronous MediaCodec loop: each pass offers at most one input buffer and takes at
            // most one output buffer, and each dequeue waits up to 10,000 µs. The loop ends only
            // when an output buffer carries END_OF_STREAM, which follows the empty EOS input
            // queued below.
            while (!outputEOS) {
                // Feed input
                if (!inputEOS) {
                    val inputBufferIndex = decoder.dequeueInputBuffer(10000)
                    if (inputBufferIndex >= 0) {
                        val inputBuffer = decoder.getInputBuffer(inputBufferIndex)!!
                        inputBuffer.clear()
                        // Fills the buffer from offset 0 with the extractor's current sample and
                        // returns a negative size once the selected track has no more samples.
                        val sampleSize = extractor.readSampleData(inputBuffer, 0)

                        if (sampleSize < 0) {
                            Timber.d("Input EOS reached")
                            decoder.queueInputBuffer(
                                inputBufferIndex, 0, 0, 0,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM
                            )
                            inputEOS = true
                        } else {
                            val presentationTimeUs = extractor.sampleTime
                            decoder.queueInputBuffer(
                                inputBufferIndex, 0, sampleSize, presentationTimeUs, 0
                            )
                            // Advancing after the queue means the next readSampleData reads the
                            // following sample.
                            extractor.advance()
                            if (totalSamplesProcessed == 0L) {
                                Timber.d("First sample: size=$sampleSize bytes, time=$presentationTimeUs us")
                            }
                        }
                    }
                }

                // Process output
                val outputBufferIndex = decoder.dequeueOutputBuffer(bufferInfo, 10000)
                if (outputBufferIndex >= 0) {
                    val outputBuffer = decoder.getOutputBuffer(outputBufferIndex)

                    if (bufferInfo.size > 0 && outputBuffer != null) {
                        // Decode from ShortBuffer to FloatArray
                        outputBuffer.position(bufferInfo.offset)
                        outputBuffer.limit(bufferInfo.offset + bufferInfo.size)

                        val shortBuffer = outputBuffer.asShortBuffer()
                        val bufferSampleCount = shortBuffer.remaining()
                        
                        // Check if this chunk would exceed the limit
                        if (currentChunkSamples + bufferSampleCount > maxSamplesPerChunk) {
                            Timber.d("Chunk limit reached at $currentChunkSamples samples, processing collected data...")
                            
                            // Only the chunk counter is reset; all chunks are combined at the end
                            currentChunkSamples = 0L
                        }
                        
                        // Interleaved channels are averaged into one mono sample per frame.
                        val chunkData = FloatArray(bufferSampleCount / channelCount) {
                            // Example: a stereo frame of 16384 and -16384 gives (0.50002 +
                            // -0.50002) / 2 = 0. With channelCount 1, each sample is just scaled
                            // by 1/32767.
                            var sum = 0f
                            repeat(channelCount) { sum += shortBuffer.get().toFloat() / Short.MAX_VALUE.toFloat() }
                            sum / channelCount
                        }
                        
                        chunkedSamples.add(chunkData)
                        totalSamplesProcessed += chunkData.size
                        currentChunkSamples += bufferSampleCount
                        
                        if (totalSamplesProcessed % 1_000_000 == 0L) {
                            Timber.d("Decoded ${totalSamplesProcessed / 1_000_000}M samples (~${(totalSamplesProcessed * 4) / 1024 / 1024}MB) - ${(totalSamplesProcessed.toDouble() / estimatedStereoSamples * 100).toInt()}%")
                        }
                    }

                    // Each dequeued output index, empty or not, is handed back to the codec; if it
                    // is not, the decoder runs out of output buffers and stops producing.
                    decoder.releaseOutputBuffer(outputBufferIndex, false)

                    // Checked after the buffer's samples are stored, so the last buffer's data is
                    // kept before the loop ends.
                    if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        outputEOS = true
                        Timber.d("Output EOS reached")
                    }
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // A new channel count applies to the averaging of every later buffer. A
                    // reported sample rate goes to the caller through onOutputSampleRate.
                    val newFormat = decoder.outputFormat
                    Timber.d("Output format changed: $newFormat")
                    if (newFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) channelCount = newFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    if (newFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) onOutputSampleRate(newFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE))
                } else if (outputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    Timber.w("Unexpected output buffer ID: $outputBufferIndex")
                }
            }

            Timber.d("=== Decoding complete: $totalSamplesProcessed samples in ${chunkedSamples.size} chunks ===")

            // A track that yields only empty output buffers returns null here rather than an empty
            // array.
            if (totalSamplesProcessed == 0L) {
                Timber.e("No audio samples decoded from file")
                return null
            }

            // Combine all chunks into single array
            Timber.d("Combining chunks into final array...")
            // While copying, the chunk arrays and this array are both live at 4 bytes per float
            // each, 8 bytes per sample in total, which is the figure rejectIfExceedsAvailableHeap
            // uses.
            val result = FloatArray(totalSamplesProcessed.toInt())
            var offset = 0
            
            for (chunk in chunkedSamples) {
                System.arraycopy(chunk, 0, result, offset, chunk.size)
                offset += chunk.size
            }
            
            Timber.d("Final array created: ${result.size} samples (~${(result.size * 4) / 1024 / 1024}MB)")
            result

        } catch (e: IllegalArgumentException) {
            // An IllegalArgumentException, such as the heap check's, is rethrown rather than
            // turned into null, so callers receive its message instead of a generic decode
            // failure.
            Timber.e(e, "Audio file rejected before decoding")
            throw e
        } catch (e: Exception) {
            Timber.e(e, "Failed to decode audio file with MediaCodec")
            Timber.e("Error details: ${e.javaClass.simpleName}: ${e.message}")
            e.printStackTrace()
            null
        } finally {
            // The decoder is still null when the failure came before createDecoderByType returned,
            // and the ?. calls then skip it. Separate try blocks mean a failed codec release still
            // lets the extractor be released.
            try {
                decoder?.stop()
                decoder?.release()
                Timber.d("MediaCodec released")
            } catch (e: Exception) {
                Timber.w(e, "Failed to release MediaCodec")
            }
            try {
                extractor.release()
                Timber.d("MediaExtractor released")
            } catch (e: Exception) {
                Timber.w(e, "Failed to release MediaExtractor")
            }
        }
    }
    
    /**
     * Reads 16-bit PCM after a fixed 44-byte header: up to 20 MB of data in a single read, and in
     * 10 MB chunks above that. The heap check runs first, with one sample per two data bytes.
     * Example: 30 MB of data is 31,457,280 bytes, or 15,728,640 samples, and is read in chunks.
     */
    private fun readWavFile(file: File): FloatArray? {
        return try {
            val dataSize = file.length() - 44
            if (dataSize <= 0) {
                Timber.e("WAV file has no audio data")
                return null
            }

            // A rejection here throws IllegalArgumentException, which the catch below rethrows
            // instead of returning null.
            rejectIfExceedsAvailableHeap(dataSize / 2)

            file.inputStream().use { inputStream ->
                // Skip WAV header
                inputStream.read(ByteArray(44))

                if (dataSize > 20 * 1024 * 1024) {
                    Timber.d("Large WAV (${dataSize / 1024 / 1024}MB), streaming chunk reads")
                    readWavFileChunked(inputStream, (dataSize / 2).toInt(), 10 * 1024 * 1024)
                } else {
                    val audioBytes = inputStream.readBytes()
                    convertBytesToFloats(audioBytes)
                }
            }
        } catch (e: IllegalArgumentException) {
            throw e
        } catch (e: Exception) {
            Timber.e(e, "Failed to read WAV file")
            null
        }
    }
    
    /**
     * Reads at most totalSamples 16-bit samples, requesting at most chunkSize bytes per read, then
     * joins the chunks. A zero or negative read ends the loop early, so the result can hold fewer
     * than totalSamples. Example: a chunkSize of 10,485,760 gives 5,242,880 samples per read, so
     * 15,728,640 samples take three reads when each read fills its request.
     */
    private fun readWavFileChunked(inputStream: FileInputStream, totalSamples: Int, chunkSize: Int): FloatArray {
        val chunks = mutableListOf<FloatArray>()
        val samplesPerChunk = chunkSize / 2 // 2 bytes per 16-bit sample
        val chunkBuffer = ByteArray(chunkSize)
        var totalSamplesRead = 0
        
        while (totalSamplesRead < totalSamples) {
            val bytesRead = inputStream.read(chunkBuffer, 0, minOf(totalSamples - totalSamplesRead, samplesPerChunk) * 2)
            if (bytesRead <= 0) break
            
            val buffer = ByteBuffer.wrap(chunkBuffer, 0, bytesRead).order(ByteOrder.LITTLE_ENDIAN)
            val sampleCount = bytesRead / 2
            val chunk = FloatArray(sampleCount)
            
            var i = 0
            while (buffer.hasRemaining() && i < sampleCount) {
                val sample = buffer.short.toFloat() / Short.MAX_VALUE.toFloat()
                chunk[i] = sample
                i++
            }
            
            chunks.add(chunk)
            totalSamplesRead += sampleCount
            
            if (totalSamples > 1_000_000 && totalSamplesRead % 5_000_000 == 0) {
                Timber.d("Read ${totalSamplesRead / 1_000_000}M / ${totalSamples / 1_000_000}M samples")
            }
        }
        
        Timber.d("Completed chunked read: $totalSamplesRead samples in ${chunks.size} chunks")
        
        // Combine chunks
        val result = FloatArray(totalSamplesRead)
        var offset = 0
        for (chunk in chunks) {
            System.arraycopy(chunk, 0, result, offset, chunk.size)
            offset += chunk.size
        }
        
        return result
    }

    /**
     * Estimates the peak need at 8 bytes per sample and compares it with 70% of the heap still
     * obtainable, which is maxMemory minus the memory in use. Example: with 256 MB obtainable the
     * budget is about 179 MB, so 26,460,000 mono samples (10 min at 44.1 kHz) needing 211,680,000
     * bytes, about 201 MB, are rejected. It returns normally when the peak fits and otherwise
     * throws IllegalArgumentException with a message for the user.
     */
    private fun rejectIfExceedsAvailableHeap(totalSamples: Long) {
        val runtime = Runtime.getRuntime()
        val availableHeap = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())
        val peakMemoryBytes = 8L * totalSamples
        val peakMemoryMB = peakMemoryBytes / (1024 * 1024)
        Timber.d("Memory check: samples=$totalSamples peak=${peakMemoryMB}MB free=${availableHeap / (1024 * 1024)}MB max=${runtime.maxMemory() / (1024 * 1024)}MB")
        // Allow at most 70% of the available heap
        val budget = availableHeap * 7 / 10
        if (peakMemoryBytes > budget) {
            val budgetMB = budget / (1024 * 1024)
            throw IllegalArgumentException(
                "This audio file is too large for available memory " +
                    "(~${peakMemoryMB}MB needed, ~${budgetMB}MB available). " +
                    "Try a shorter clip or close other apps."
            )
        }
    }
}

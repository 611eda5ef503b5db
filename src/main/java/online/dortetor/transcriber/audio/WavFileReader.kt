/*
 * Decodes uncompressed PCM WAV files into one mono array of floats in about -1 to 1, returning
 * null instead of throwing on any failure. readWavFile checks the file and hands files over the
 * size limit to WavStreamReader. Smaller files are loaded whole and passed to parseWavData, which
 * checks the RIFF and WAVE tags and walks the chunks until it finds fmt. findAndParseDataChunk
 * then carries on from that position to find data, and parseAudioData decodes 8- or 16-bit samples
 * and averages the channels. These steps share one little-endian ByteBuffer, so each relies on the
 * position the previous step left. getWavHeader works on its own, reading only the first 44 bytes
 * in a fixed layout.
 */
package online.dortetor.transcriber.audio

import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import timber.log.Timber

object WavFileReader {
    
    /** WAV files larger than this are read through WavStreamReader instead of being loaded whole. */
    private const val STREAM_ABOVE_BYTES = 16L * 1024 * 1024
    
    // Helper function to read all bytes from a stream
    private fun readFully(stream: FileInputStream, buffer: ByteArray): Int {
        // A single read may return fewer bytes than requested, so this loops until the buffer is
        // full or read returns -1, and it reports how many bytes it actually filled.
        var bytesRead = 0
        while (bytesRead < buffer.size) {
            val count = stream.read(buffer, bytesRead, buffer.size - bytesRead)
            if (count < 0) break
            bytesRead += count
        }
        return bytesRead
    }
    
    /**
     * The field order differs from the package-level WavHeader, so positional constructor calls
     * are not interchangeable between the two.
     */
    data class WavHeader(
        val sampleRate: Int,
        val channels: Int,
        val bitsPerSample: Int,
        val dataSize: Int
    )
    
    /**
     * Get WAV file header information without loading audio data
     * @param file The WAV file to read
     * @return WavHeader with file information, or null if invalid
     */
    fun getWavHeader(file: File): WavHeader? {
        if (!file.exists() || !file.canRead()) {
            return null
        }
        
        return try {
            FileInputStream(file).use { inputStream ->
                // Read WAV header
                val header = ByteArray(44)
                // This is one read call rather than readFully, so a short read of under 44 bytes
                // is treated as an invalid file.
                val bytesRead = inputStream.read(header)
                
                if (bytesRead < 44) {
                    return null
                }
                
                val buffer = ByteBuffer.wrap(header)
                buffer.order(ByteOrder.LITTLE_ENDIAN)
                
                // Parse WAV header to get metadata
                buffer.position(12) // Skip RIFF header
                // The fmt chunk is expected to start exactly at byte 12, with no chunk before it;
                // any other layout yields null.
                val subchunk1Id = ByteArray(4)
                buffer.get(subchunk1Id)
                val subchunk1IdStr = String(subchunk1Id)
                if (subchunk1IdStr != "fmt ") {
                    return null
                }
                
                buffer.int // subchunk1Size
                buffer.short // audioFormat
                // Reading the skipped fields in canonical order keeps the position aligned:
                // channels sit at byte 22, sample rate at 24 and bits per sample at 34.
                val channels = buffer.short.toInt()
                val sampleRate = buffer.int
                buffer.int // byteRate
                buffer.short // blockAlign
                val bitsPerSample = buffer.short.toInt()
                
                // The size comes from the file length minus a fixed 44-byte header, so a
                // 1,000,044-byte file reports 1,000,000 bytes.
                val dataSize = (file.length() - 44).toInt()
                
                WavHeader(sampleRate, channels, bitsPerSample, dataSize)
            }
        } catch (e: Exception) {
            Timber.e(e, "Error reading WAV header")
            null
        }
    }
    
    fun readWavFile(file: File): FloatArray? {
        Log.d("TRANSCRIPTION_DEBUG", "WavFileReader.readWavFile() - ENTRY: file=${file.absolutePath}, exists=${file.exists()}, canRead=${file.canRead()}, size=${file.length()}")
        if (!file.exists() || !file.canRead()) {
            Timber.e("WAV file does not exist or cannot be read: ${file.absolutePath}")
            Log.e("TRANSCRIPTION_DEBUG", "WavFileReader.readWavFile() - FAILED: File does not exist or cannot be read")
            return null
        }
        
        // Large files are handed to the streaming reader
        if (file.length() > STREAM_ABOVE_BYTES) {
            return WavStreamReader.read(file)
        }
        
        try {
            FileInputStream(file).use { inputStream ->
                val fileBytes = ByteArray(file.length().toInt())
                val bytesRead = readFully(inputStream, fileBytes)
                Log.d("TRANSCRIPTION_DEBUG", "WavFileReader.readWavFile() - Read ${bytesRead} bytes from file")
                
                // Parse WAV data
                val audioData = parseWavData(fileBytes)
                Log.d("TRANSCRIPTION_DEBUG", "WavFileReader.readWavFile() - Parse result: ${if (audioData == null) "NULL" else "${audioData.size} samples"}")
                // use is inline, so this return exits readWavFile directly, and the stream is
                // still closed.
                return audioData
            }
        } catch (e: Exception) {
            Timber.e(e, "Error reading WAV file: ${file.absolutePath}")
            Log.e("TRANSCRIPTION_DEBUG", "WavFileReader.readWavFile() - EXCEPTION", e)
            return null
        }
    }
    
    private fun parseWavData(fileBytes: ByteArray): FloatArray? {
        Timber.tag("WAV-DEBUG").d("Parsing WAV data - buffer size: ${fileBytes.size} bytes")

        // 44 bytes is the smallest canonical header: the 12-byte RIFF descriptor, a 24-byte fmt
        // chunk and an 8-byte data chunk header.
        if (fileBytes.size < 44) {
            Timber.tag("WAV-DEBUG").e("WAV file too small to contain valid header: ${fileBytes.size} bytes")
            return null
        }
        
        val buffer = ByteBuffer.wrap(fileBytes)
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        
        // Debug: Print first 16 bytes as hex
        val headerBytes = fileBytes.take(16).joinToString(" ") { "%02x".format(it) }
        Timber.tag("WAV-DEBUG").d("First 16 bytes: $headerBytes")
        
        // Parse WAV header
        val riffHeader = ByteArray(4)
        buffer.get(riffHeader)
        val riffStr = String(riffHeader, Charsets.US_ASCII)
        Timber.tag("WAV-DEBUG").d("RIFF header: '$riffStr' (expected: 'RIFF')")
        
        if (riffStr != "RIFF") {
            Timber.tag("WAV-DEBUG").e("Invalid RIFF header: '$riffStr'")
            return null
        }
        
        // The RIFF size is not checked, so parsing is bounded only by the byte array that was
        // actually read.
        buffer.int // chunkSize
        
        val formatHeader = ByteArray(4)
        buffer.get(formatHeader)
        if (String(formatHeader) != "WAVE") {
            Timber.e("Invalid WAVE header")
            return null
        }
        
        // Find fmt chunk
        while (buffer.hasRemaining() && buffer.remaining() >= 8) {
            val chunkIdBytes = ByteArray(4)
            buffer.get(chunkIdBytes)
            val currentChunkId = String(chunkIdBytes)
            val currentChunkSize = buffer.int
            
            if (currentChunkId == "fmt ") {
                val audioFormat = buffer.short
                val numChannels = buffer.short
                val sampleRate = buffer.int
                buffer.int // byteRate
                buffer.short // blockAlign
                val bitsPerSample = buffer.short
                
                if (audioFormat != 1.toShort()) { // Only support PCM
                    Timber.e("Unsupported audio format: $audioFormat (only PCM supported)")
                    return null
                }
                
                // Skip any remaining format chunk data
                val remainingBytes = currentChunkSize - 16
                // The PCM fmt body is 16 bytes; an 18-byte chunk, for example, has its 2 extra
                // bytes skipped so the position lands on the next chunk header.
                if (remainingBytes > 0) {
                    buffer.position(buffer.position() + remainingBytes)
                }
                
                // Find data chunk
                return findAndParseDataChunk(buffer, numChannels.toInt(), bitsPerSample.toInt(), sampleRate)
            } else {
                // Skip unknown chunk
                if (currentChunkSize < 0 || currentChunkSize > buffer.remaining()) {
                    // A negative or oversized size ends the search here rather than moving
                    // position() past the buffer limit, which would throw.
                    break
                }
                buffer.position(buffer.position() + currentChunkSize)
            }
        }
        
        Timber.e("No fmt chunk found in WAV file")
        return null
    }
    
    private fun findAndParseDataChunk(
        buffer: ByteBuffer,
        numChannels: Int,
        bitsPerSample: Int,
        sampleRate: Int
    ): FloatArray? {
        // The search starts from wherever parseWavData stopped, so only chunks after fmt are
        // examined.
        while (buffer.hasRemaining() && buffer.remaining() >= 8) {
            val chunkIdBytes = ByteArray(4)
            buffer.get(chunkIdBytes)
            val currentChunkId = String(chunkIdBytes)
            val currentChunkSize = buffer.int
            
            if (currentChunkId == "data") {
                // At this point the buffer is positioned on the first byte of sample data.
                return parseAudioData(buffer, currentChunkSize, numChannels, bitsPerSample, sampleRate)
            } else {
                // Skip unknown chunk
                if (currentChunkSize < 0 || currentChunkSize > buffer.remaining()) {
                    break
                }
                buffer.position(buffer.position() + currentChunkSize)
            }
        }
        
        Timber.e("No data chunk found in WAV file")
        return null
    }
    
    private fun parseAudioData(
        buffer: ByteBuffer,
        dataSize: Int,
        numChannels: Int,
        bitsPerSample: Int,
        sampleRate: Int
    ): FloatArray? {
        
        // A declared size larger than the bytes actually present is rejected outright rather than
        // truncated.
        if (dataSize < 0 || dataSize > buffer.remaining()) {
            Timber.e("Data chunk size exceeds remaining buffer")
            return null
        }
        
        if (numChannels <= 0) {
            Timber.e("Invalid number of channels: $numChannels")
            return null
        }
        
        Timber.d("Parsing audio data: $dataSize bytes, $numChannels channels, $bitsPerSample bits, $sampleRate Hz")
        
        // Read audio samples
        val samples = when (bitsPerSample) {
            16 -> parse16BitAudio(buffer, dataSize, numChannels)
            8 -> parse8BitAudio(buffer, dataSize, numChannels)
            else -> {
                Timber.e("Unsupported bits per sample: $bitsPerSample")
                return null
            }
        }
        
        // Convert to mono if there is more than one channel
        return if (numChannels == 1) {
            samples
        } else {
            convertToMono(samples, numChannels)
        }
    }
    
    private fun parse16BitAudio(buffer: ByteBuffer, dataSize: Int, numChannels: Int): FloatArray {
        // This counts interleaved samples across all channels, and an odd byte count drops the
        // last byte, so 11 bytes give 5 samples.
        val totalSamples = dataSize / 2 // 2 bytes per 16-bit sample
        val audioData = FloatArray(totalSamples)
        
        for (i in 0 until totalSamples) {
            if (buffer.remaining() >= 2) {
                // Signed values are divided by 32767, so 32767 maps to 1.0 and -32768 to about
                // -1.00003.
                val sample16 = buffer.short
                // Normalize to [-1.0, 1.0]
                audioData[i] = sample16 / 32767.0f
            } else {
                break
            }
        }
        
        return audioData
    }
    
    private fun parse8BitAudio(buffer: ByteBuffer, dataSize: Int, numChannels: Int): FloatArray {
        val totalSamples = dataSize
        val audioData = FloatArray(totalSamples)
        
        for (i in 0 until totalSamples) {
            if (buffer.hasRemaining()) {
                // 8-bit WAV samples are unsigned, with silence at 128, and masking prevents Byte
                // sign extension; after scaling, 128 gives 0, 255 gives 1.0 and 0 gives about
                // -1.008.
                val sample8 = buffer.get().toInt() and 0xFF // Treat as unsigned
                // Center unsigned 8-bit around zero, then normalize
                audioData[i] = (sample8 - 128) / 127.0f
            } else {
                break
            }
        }
        
        return audioData
    }
    
    private fun convertToMono(stereoData: FloatArray, numChannels: Int): FloatArray {
        if (numChannels == 1) {
            return stereoData
        }
        
        // Integer division drops a trailing partial frame, so 7 stereo samples give 3 mono values.
        val monoLength = stereoData.size / numChannels
        val monoData = FloatArray(monoLength)
        
        for (i in 0 until monoLength) {
            var sum = 0.0f
            for (channel in 0 until numChannels) {
                // Samples are interleaved frame by frame, so channel c of frame i sits at index
                // i*numChannels+c.
                sum += stereoData[i * numChannels + channel]
            }
            // For example, a left sample of 0.5 and a right sample of -0.1 average to 0.2.
            monoData[i] = sum / numChannels // Average channels
        }
        
        return monoData
    }
}

package online.dortetor.transcriber.audio

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import timber.log.Timber

class AudioRecorder(
    private val context: Context? = null
) {
    companion object {
        const val SAMPLE_RATE = 16000 // 16 kHz
        const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
        const val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT
        const val BUFFER_SIZE_FACTOR = 2
        const val BLOCK_SAMPLES = 160 // 10 ms at 16 kHz
        const val VOICE_RMS = 0.012f // a block above this is voice
    }
    
    /**
     * SupervisorJob keeps one failed child from cancelling the scope. Once release() cancels it,
     * later launches are cancelled before their body runs.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var audioRecord: AudioRecord? = null
    private var recordingJob: Job? = null
    private var startTime = 0L

    // Bluetooth audio management
    private val bluetoothAudioManager = context?.let { BluetoothAudioManager(it) }
    
    // StateFlows for UI observation
    private val _isRecording = MutableStateFlow(false)
    val isRecording: StateFlow<Boolean> = _isRecording
    
    private val _recordingDuration = MutableStateFlow(0L)
    val recordingDuration: StateFlow<Long> = _recordingDuration
    
    private val _audioData = MutableStateFlow<FloatArray?>(null)
    val audioData: StateFlow<FloatArray?> = _audioData

    // Samples and per-block RMS, captured as the audio is recorded.
    private var samples = FloatArray(SAMPLE_RATE * 8) // 8 s to begin; doubles as it fills
    private var sampleLength = 0
    private var blockEnergy = 0.0
    private var blockFill = 0
    private var blockRms = FloatArray(1024) // one RMS per 10 ms block
    private var blockCount = 0

    /**
     * Guards samples, sampleLength and the block RMS state, which the recording coroutine writes
     * on an IO thread while callers read them from other threads.
     */
    private val bufferLock = Any()
    
    fun initializeBluetooth() {
        bluetoothAudioManager?.initialize()
    }
    
    fun isBluetoothActive(): Boolean = bluetoothAudioManager?.isScoActive() ?: false
    
    fun isBluetoothConnected(): Boolean = bluetoothAudioManager?.isBluetoothHeadsetConnected?.value ?: false
    
    /**
     * Start recording audio from microphone
     * @return true if recording started successfully, false otherwise
     */
    @SuppressLint("MissingPermission")
    fun startRecording(): Boolean {
        if (_isRecording.value) {
            Timber.w("Already recording")
            return false
        }
        
        try {
            // Calculate proper buffer size
            val minBufferSize = AudioRecord.getMinBufferSize(
                SAMPLE_RATE,
                CHANNEL_CONFIG,
                AUDIO_FORMAT
            )
            
            // getMinBufferSize signals failure with these negative codes rather than throwing.
            if (minBufferSize == AudioRecord.ERROR_BAD_VALUE || minBufferSize == AudioRecord.ERROR) {
                Timber.e("Invalid buffer size: $minBufferSize")
                return false
            }
            
            // Twice the platform minimum.
            val bufferSize = minBufferSize * BUFFER_SIZE_FACTOR
            
            // Adjust audio source based on Bluetooth availability
            val audioSource = bluetoothAudioManager?.getOptimalAudioSource() ?: MediaRecorder.AudioSource.MIC
            
            // Force AudioManager to IN_COMMUNICATION mode for Bluetooth routing
            val isBluetoothConnected = bluetoothAudioManager?.isBluetoothHeadsetConnected?.value == true
            if (isBluetoothConnected) {
                val audioManager = context?.getSystemService(android.content.Context.AUDIO_SERVICE) as? android.media.AudioManager
                // The mode is changed only when it differs, so the 100 ms pause is paid only on an
                // actual switch.
                if (audioManager?.mode != android.media.AudioManager.MODE_IN_COMMUNICATION) {
                    audioManager?.mode = android.media.AudioManager.MODE_IN_COMMUNICATION
                    // Give time for mode change to take effect
                    Thread.sleep(100)
                    Timber.d("[BT-ROUTING-FIX] 🔧 AUDIO MODE: Forced to IN_COMMUNICATION for Bluetooth")
                }
            }
            
            // Log the expected input source
            val audioManager = context?.getSystemService(android.content.Context.AUDIO_SERVICE) as? android.media.AudioManager
            val btConnected = bluetoothAudioManager?.isBluetoothHeadsetConnected?.value == true
            val btScoActive = bluetoothAudioManager?.isScoActive() ?: false
            val inputDeviceInfo = when {
                btConnected && btScoActive -> "Bluetooth microphone (SCO ACTIVE ✓)"
                btConnected -> "Bluetooth microphone (FORCING without SCO 🔥)"
                audioManager?.isWiredHeadsetOn == true -> "Wired headset microphone"
                else -> "Built-in device microphone"
            }
            Timber.d("[BT-ROUTING-FIX] 🎤 FINAL INPUT SOURCE: $inputDeviceInfo")
            
            // Critical debugging for audio routing
            val scoState = audioManager?.isBluetoothScoOn
            val audioMode = audioManager?.mode
            Timber.d("[BT-ROUTING-FIX] 🔍 AUDIO STATE: SCO=$scoState, AudioMode=$audioMode, AudioSource=$audioSource")
            
            if (btConnected) {
                if (btScoActive) {
                    Timber.d("[BT-ROUTING-FIX] ✓ BLUETOOTH SUCCESS: Using Bluetooth microphone with active SCO")
                } else {
                    Timber.w("[BT-ROUTING-FIX] 🔥 BLUETOOTH FORCE: Using VOICE_COMMUNICATION source to force Bluetooth routing")
                }
            }
            
            // Create AudioRecord instance
            audioRecord = AudioRecord(
                audioSource,
                SAMPLE_RATE,
                CHANNEL_CONFIG,
                AUDIO_FORMAT,
                bufferSize
            ).apply {
                // Being inside inline apply, this return leaves startRecording itself with false.
                if (state != AudioRecord.STATE_INITIALIZED) {
                    Timber.e("AudioRecord not initialized properly")
                    release()
                    return false
                }
            }
            
            // A fresh take: reset the sample buffer and the block RMS state.
            resetBuffer()
            startTime = System.currentTimeMillis()
            _recordingDuration.value = 0L

            // Start Bluetooth SCO if available
            val scoStarted = bluetoothAudioManager?.startBluetoothSco() ?: false
            // These waits and sleeps run on the caller's thread, so startRecording blocks until
            // SCO settles or the wait times out.
            if (scoStarted) {
                // CRITICAL: Wait for SCO connection to establish before starting audio
                val scoActive = bluetoothAudioManager?.waitForScoConnection(1500) ?: false
                if (scoActive) {
                    Timber.d("[BT-ROUTING-FIX] 🔌 BLUETOOTH SETUP: SCO connection established")
                    // Additional delay to ensure audio routing is stable
                    Thread.sleep(300)
                } else {
                    Timber.w("[BT-ROUTING-FIX] 🔥 BLUETOOTH FORCE: SCO timeout - forcing Bluetooth anyway")
                    // Give a small additional delay even if SCO failed
                    Thread.sleep(200)
                }
            }
            
            // Set only after every setup step succeeded; any earlier return leaves it false. It is
            // set before the loop is launched, which ends as soon as it reads it false.
            _isRecording.value = true

            // Start recording in a coroutine
            recordingJob = scope.launch {
                recordAudio()
            }
            Timber.d("Recording started successfully")
            return true
            
        } catch (e: SecurityException) {
            Timber.e(e, "Permission denied for audio recording")
        } catch (e: Exception) {
            Timber.e(e, "Failed to start recording")
        }
        
        return false
    }
    
    /**
     * Stop recording and return the captured audio data
     * @return FloatArray of normalized audio samples (-1.0 to 1.0), or null if no recording
     */
    fun stopRecording(): FloatArray? {
        Timber.tag("RECORDING-STATE").d("AudioRecorder.stopRecording() called - isRecording=${_isRecording.value}, bufferSize=${getSampleCount()}")
        
        if (!_isRecording.value) {
            Timber.tag("RECORDING-STATE").w("Not currently recording")
            return null
        }
        
        // Cleared before cancelling so the loop's own check also stops it at the next pass.
        _isRecording.value = false
        recordingJob?.cancel()
        
        // Stop and release the audio record
        audioRecord?.apply {
            if (state == AudioRecord.STATE_INITIALIZED) {
                stop()
                Timber.tag("RECORDING-STATE").d("AudioRecord stopped")
            }
            // Wait for the loop to leave its read before freeing the native recorder.
            runBlocking { recordingJob?.join() }
            release()
            Timber.tag("RECORDING-STATE").d("AudioRecord released")
        }
        audioRecord = null
        
        // Stop Bluetooth SCO if it was active
        bluetoothAudioManager?.stopBluetoothSco()
        Timber.d("🔌 BLUETOOTH CLEANUP: SCO connection stopped")
        
        // Snapshot only the used samples out of the growing buffer.
        val sampleCount = getSampleCount()
        // An empty take yields null, not an empty array, matching the not-recording case.
        val audioArray = if (sampleCount > 0) snapshot() else null
        _audioData.value = audioArray
        
        Timber.tag("RECORDING-STATE").d("Recording stopped. Captured $sampleCount samples, returning ${audioArray?.size ?: 0} float samples")
        return audioArray
    }
    
    /**
     * Main recording loop that captures audio data
     */
    private suspend fun recordAudio() {
        // A local copy, so the loop keeps its instance even after stopRecording nulls the field.
        val audioRecord = audioRecord ?: return
        
        val pcmBuffer = ShortArray(1024)
        audioRecord.startRecording()
        
        // Ends on the flag, on cancellation, or on a read error below; delay(10) is also a
        // cancellation point.
        while (_isRecording.value && !coroutineContext.job.isCancelled) {
            val readResult = audioRecord.read(pcmBuffer, 0, pcmBuffer.size)
            
            // A zero result is neither data nor a known error, so it falls through to the warning
            // and the loop retries.
            if (readResult > 0) {
                val chunk = append(pcmBuffer, readResult)
                
                // DEBUG: Track metrics
                var maxSample = 0
                var rmsSum = 0.0
                for (i in 0 until readResult) {
                    val sample = pcmBuffer[i].toInt()
                    if (abs(sample) > maxSample) maxSample = abs(sample)
                    rmsSum += sample.toDouble() * sample
                }
                val rms = kotlin.math.sqrt(rmsSum / readResult).toFloat()
                
                // While recording this holds only the latest chunk; stopRecording replaces it with
                // the whole take.
                _audioData.value = chunk
                
                // Log audio characteristics periodically (less spam)
                if (System.currentTimeMillis() % 500 < 50) { // within a 50 ms window every 500 ms
                    Timber.d("AUDIO_CAPTURE: Samples=$readResult, MaxSample=$maxSample, RMS=$rms, FloatMax=${chunk.maxOfOrNull { kotlin.math.abs(it) }}")
                }
                
                _recordingDuration.value = System.currentTimeMillis() - startTime
                
            } else if (readResult == AudioRecord.ERROR_INVALID_OPERATION) {
                Timber.e("AudioRecord in invalid state")
                break
            } else if (readResult == AudioRecord.ERROR_BAD_VALUE) {
                Timber.e("Bad value error in AudioRecord")
                break
            } else {
                Timber.w("Unexpected read result: $readResult")
            }
            
            delay(10) // Small delay to prevent CPU overload
        }
    }
    
    /**
     * Convert 16-bit PCM data to normalized float array
     * @param shortArray Array of 16-bit signed integers from AudioRecord
     * @return FloatArray normalized to range [-1.0, 1.0]
     */
    private fun convertToFloatArray(shortArray: ShortArray): FloatArray {
        val floatArray = FloatArray(shortArray.size)
        for (i in shortArray.indices) {
            // Normalize 16-bit signed integer to float range [-1.0, 1.0]
            floatArray[i] = shortArray[i].toFloat() / Short.MAX_VALUE.toFloat()
        }
        return floatArray
    }

    /**
     * Drop the buffered samples and block RMS state for a fresh take.
     */
    private fun resetBuffer() {
        synchronized(bufferLock) {
            // Only the counters are cleared; the arrays keep their grown capacity and stale values
            // are overwritten as the new take is appended.
            sampleLength = 0
            blockCount = 0
            blockEnergy = 0.0
            blockFill = 0
        }
    }

    /**
     * Convert the freshly read chunk to floats, append it to the buffer, and fold
     * each 10 ms block into its RMS.
     */
    private fun append(pcmBuffer: ShortArray, readResult: Int): FloatArray {
        val floatArray = FloatArray(readResult)
        synchronized(bufferLock) {
            // Grows under the lock so snapshot() and range() on other threads never see the new
            // array before the old samples are copied in. Capacity doubles, or jumps straight to
            // the exact need if one read exceeds double; e.g. 128000 full at 127500 plus a
            // 1024-sample read grows to 256000.
            if (sampleLength + readResult > samples.size) {
                samples = samples.copyOf(max(samples.size * 2, sampleLength + readResult))
            }
            for (i in 0 until readResult) {
                // Dividing by 32767 maps -32768 to about -1.00003, just outside -1.0.
                val value = pcmBuffer[i] / 32767f
                floatArray[i] = value
                samples[sampleLength + i] = value

                blockEnergy += value * value
                // blockEnergy and blockFill survive between calls, so a 160-sample block can
                // straddle two reads: a 1024-sample read closes 6 blocks (960 samples) and leaves
                // 64 toward the next.
                if (++blockFill == BLOCK_SAMPLES) {
                    val rms = sqrt(blockEnergy / BLOCK_SAMPLES).toFloat()
                    // Doubles when full; the first 1024 entries cover 10.24 s of audio.
                    if (blockCount == blockRms.size) blockRms = blockRms.copyOf(blockRms.size * 2)
                    blockRms[blockCount++] = rms
                    // A trailing partial block carries over; a full one starts clean.
                    blockEnergy = 0.0
                    blockFill = 0
                }
            }
            sampleLength += readResult
        }
        return floatArray
    }

    /**
     * A copy of the current recording's samples, not the whole backing buffer.
     */
    fun snapshot(): FloatArray = synchronized(bufferLock) { samples.copyOf(sampleLength) }

    /** Samples recorded so far. */
    fun getSampleCount(): Int = synchronized(bufferLock) { sampleLength }

    /**
     * Per-block RMS for blocks [fromBlock, toBlock), folded in as the audio arrived.
     */
    fun blockRmsRange(fromBlock: Int, toBlock: Int = Int.MAX_VALUE): FloatArray = synchronized(bufferLock) {
        // Both ends are clamped to the recorded blocks, and end never falls below start, so
        // out-of-range or reversed arguments give an empty array, not an exception. The default
        // toBlock reads up to the latest closed block.
        val start = fromBlock.coerceIn(0, blockCount)
        val end = toBlock.coerceIn(start, blockCount)
        blockRms.copyOfRange(start, end)
    }

    /**
     * Samples from [from] (sample index) to [to], clamped to the recorded range.
     */
    fun range(from: Int, to: Int = Int.MAX_VALUE): FloatArray = synchronized(bufferLock) {
        // Clamped like blockRmsRange: a reversed or out-of-range request returns an empty array.
        val start = from.coerceIn(0, sampleLength)
        val end = to.coerceIn(start, sampleLength)
        samples.copyOfRange(start, end)
    }
    
    /**
     * Release all resources
     */
    fun release() {
        // Works whether or not a take is running, since stopRecording returns early when idle.
        stopRecording()
        bluetoothAudioManager?.release()
        scope.cancel()
    }
    
    /**
     * Save audio data to WAV file (optional, for debugging or storage)
     * @param audioData Float array of audio samples
     * @param outputFile Destination file
     * @return true if saved successfully
     */
    fun saveToWavFile(audioData: FloatArray, outputFile: File): Boolean {
        return try {
            Timber.tag("WAV-DEBUG").d("Starting WAV file save - input samples: ${audioData.size}")
            
            // Convert float array back to 16-bit PCM
            val shortArray = ShortArray(audioData.size)
            for (i in audioData.indices) {
                // Clamped before toInt().toShort(), which would otherwise wrap: 1.5 * 32767 =
                // 49150 would turn into a negative short.
                shortArray[i] = (audioData[i] * Short.MAX_VALUE).coerceIn(
                    Short.MIN_VALUE.toFloat(),
                    Short.MAX_VALUE.toFloat()
                ).toInt().toShort()
            }
            
            Timber.tag("WAV-DEBUG").d("Converted to short array - samples: ${shortArray.size}")
            
            // Write WAV file header and data
            FileOutputStream(outputFile).use { fos ->
                // Write WAV header
                val headerSize = writeWavHeader(fos, shortArray.size)
                Timber.tag("WAV-DEBUG").d("WAV header written - size: $headerSize bytes")
                
                // Write audio data
                val buffer = ByteBuffer.allocate(shortArray.size * 2)
                // WAV stores PCM samples little-endian.
                buffer.order(ByteOrder.LITTLE_ENDIAN)
                for (sample in shortArray) {
                    buffer.putShort(sample)
                }
                val audioDataBytes = buffer.array()
                fos.write(audioDataBytes)
                
                Timber.tag("WAV-DEBUG").d("Audio data written - size: ${audioDataBytes.size} bytes")
            }
            
            val finalSize = outputFile.length()
            Timber.tag("WAV-DEBUG").d("WAV file saved successfully - final size: $finalSize bytes")
            Timber.d("Audio saved to WAV file: ${outputFile.absolutePath} (${shortArray.size} samples)")
            
            // Verify the file is valid
            verifyWavFile(outputFile)
            
            true
        } catch (e: Exception) {
            Timber.tag("WAV-DEBUG").e(e, "Failed to save audio to WAV file")
            false
        }
    }
    
    /**
     * Verify that the WAV file is valid and contains expected data
     */
    private fun verifyWavFile(file: File) {
        try {
            val bytes = file.readBytes()
            
            Timber.tag("WAV-DEBUG").d("File verification - size: ${bytes.size} bytes")
            
            // 44 is the size of the header written by writeWavHeader; anything shorter cannot hold
            // it.
            if (bytes.size < 44) {
                Timber.tag("WAV-DEBUG").e("File too small for WAV header")
                return
            }
            
            // Check RIFF header
            val riffHeader = String(bytes, 0, 4, Charsets.US_ASCII)
            // WAVE sits at offset 8, after the 4-byte RIFF tag and the 4-byte chunk size.
            val waveHeader = String(bytes, 8, 4, Charsets.US_ASCII)
            
            Timber.tag("WAV-DEBUG").d("Header verification: '$riffHeader', '$waveHeader'")
            Timber.tag("WAV-DEBUG").d("First 16 bytes: ${bytes.take(16).joinToString(" ") { String.format("%02x", it) }}")
            
        } catch (e: Exception) {
            Timber.tag("WAV-DEBUG").e(e, "Error verifying WAV file")
        }
    }
    
    /**
     * Writes a proper WAV file header with correct PCM parameters
     * @param fos FileOutputStream to write to
     * @param audioDataSize Number of audio samples
     * @return Total header size in bytes (always 44 for standard PCM WAV)
     */
    private fun writeWavHeader(fos: FileOutputStream, audioDataSize: Int): Int {
        val sampleRate = SAMPLE_RATE
        val bitsPerSample = 16
        val numChannels = 1 // Mono
        // 16000 * 1 * 2 = 32000 bytes per second; blockAlign is 2 bytes per mono frame.
        val byteRate = sampleRate * numChannels * (bitsPerSample / 8)
        val blockAlign = numChannels * (bitsPerSample / 8)
        // Int arithmetic: overflows past 1,073,741,823 samples, about 18.6 hours at 16 kHz.
        val audioDataSizeBytes = audioDataSize * 2 // 16-bit = 2 bytes per sample
        // The 36 header bytes after the first 8 plus the data, e.g. 1 s = 16000 samples = 32000
        // data bytes, chunkSize 32036, file 32044 bytes.
        val chunkSize = 36 + audioDataSizeBytes
        
        val header = ByteBuffer.allocate(44).apply {
            order(ByteOrder.LITTLE_ENDIAN)
            
            Timber.tag("WAV-DEBUG").d("Writing WAV header for $audioDataSize samples")
            
            // RIFF Header
            put("RIFF".toByteArray())           // ChunkID
            putInt(chunkSize)                   // ChunkSize (file size - 8)
            put("WAVE".toByteArray())           // Format
            
            Timber.tag("WAV-DEBUG").d("RIFF header: RIFF, chunkSize=$chunkSize, WAVE")
            
            // fmt subchunk
            put("fmt ".toByteArray())           // Subchunk1ID
            // The fmt chunk body is 16 bytes for plain PCM, which keeps the whole header at
            // exactly 44.
            putInt(16)                          // Subchunk1Size (16 for PCM)
            putShort(1.toShort())               // AudioFormat (1 = PCM)
            putShort(numChannels.toShort())     // NumChannels
            putInt(sampleRate)                  // SampleRate
            putInt(byteRate)                    // ByteRate
            putShort(blockAlign.toShort())      // BlockAlign
            putShort(bitsPerSample.toShort())   // BitsPerSample
            
            Timber.tag("WAV-DEBUG").d("fmt chunk: PCM, mono, ${sampleRate}Hz, 16-bit")
            
            // data subchunk
            put("data".toByteArray())           // Subchunk2ID
            putInt(audioDataSizeBytes)          // Subchunk2Size
            
            Timber.tag("WAV-DEBUG").d("data chunk: size=$audioDataSizeBytes bytes")
        }
        
        fos.write(header.array())
        Timber.tag("WAV-DEBUG").d("Header bytes: ${header.array().take(12).joinToString(" ") { "%02x".format(it) }}")
        return 44
    }
}

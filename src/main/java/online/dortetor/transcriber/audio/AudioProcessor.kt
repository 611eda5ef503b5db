package online.dortetor.transcriber.audio

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import timber.log.Timber

object AudioProcessor {
    
    const val WHISPER_SAMPLE_RATE = 16000
    const val TARGET_CHANNELS = 1
    
    /**
     * Runs resample, normalize, then high-pass, in that order. With the default sampleRate no
     * resampling happens.
     */
    fun processForWhisper(audioData: FloatArray, sampleRate: Int = WHISPER_SAMPLE_RATE): FloatArray {
        Timber.d("=== AudioProcessor.processForWhisper ===")
        Timber.d("Input: ${audioData.size} samples at $sampleRate Hz")
        Timber.d("Input duration: ${audioData.size.toFloat() / sampleRate} seconds")
        
        // This aliases the input. Until resampling replaces it, the normalize and filter steps
        // write into the caller's array.
        var processed = audioData
        
        // Step 1: Resample to 16kHz if needed
        if (sampleRate != WHISPER_SAMPLE_RATE) {
            Timber.d("Resampling from $sampleRate Hz to $WHISPER_SAMPLE_RATE Hz...")
            val originalSize = processed.size
            processed = resampleAudio(processed, sampleRate, WHISPER_SAMPLE_RATE)
            Timber.d("Resampling complete: $originalSize -> ${processed.size} samples")
        } else {
            Timber.d("Sample rate already correct ($WHISPER_SAMPLE_RATE Hz), skipping resampling")
        }
        
        // Step 2: Normalize audio levels
        Timber.d("Normalizing audio levels...")
        val maxBefore = processed.maxOfOrNull { abs(it) } ?: 0f
        processed = normalizeAudio(processed)
        // This peak is measured before the high-pass filter, so the returned peak can differ from
        // 0.95.
        val maxAfter = processed.maxOfOrNull { abs(it) } ?: 0f
        Timber.d("Normalization: max amplitude $maxBefore -> $maxAfter")
        
        // Step 3: High-pass filter to remove DC offset and very low frequencies
        Timber.d("Applying high-pass filter (80Hz cutoff)...")
        // Passes the 16 kHz rate because the data has already been resampled by this point.
        processed = applyHighPassFilter(processed, WHISPER_SAMPLE_RATE)
        Timber.d("High-pass filter applied")
        
        val outputDuration = processed.size.toFloat() / WHISPER_SAMPLE_RATE
        Timber.d("=== Processing complete ===")
        Timber.d("Output: ${processed.size} samples at ${WHISPER_SAMPLE_RATE} Hz")
        Timber.d("Output duration: $outputDuration seconds")
        
        return processed
    }
    
    private fun resampleAudio(
        audioData: FloatArray,
        originalSampleRate: Int,
        targetSampleRate: Int
    ): FloatArray {
        if (originalSampleRate == targetSampleRate) return audioData
        
        val ratio = targetSampleRate.toDouble() / originalSampleRate
        // Uses linear interpolation with a truncated length. For example, 1000 samples at 44100 Hz
        // give 1000 * 0.3628 = 362.8, which becomes 362 samples.
        val newLength = (audioData.size * ratio).toInt()
        val resampled = FloatArray(newLength)
        
        for (i in resampled.indices) {
            val originalIndex = i / ratio
            val leftIndex = originalIndex.toInt()
            val rightIndex = leftIndex + 1
            val fraction = originalIndex - leftIndex
            
            resampled[i] = when {
                // At the tail there is no right neighbour, so the left sample is used. If
                // leftIndex is also past the end, the value is 0.
                rightIndex >= audioData.size -> audioData.getOrElse(leftIndex) { 0f }
                else -> audioData[leftIndex] + (fraction * (audioData[rightIndex] - audioData[leftIndex])).toFloat()
            }
        }
        
        return resampled
    }
    
    private fun normalizeAudio(audioData: FloatArray): FloatArray {
        // An empty array falls back to 1 and the loop does nothing. An all-zero array has a peak
        // of 0, so scaling is skipped and there is no division by zero.
        val maxAmplitude = audioData.maxOfOrNull { abs(it) } ?: 1f
        
        if (maxAmplitude > 0) {
            val scaleFactor = 0.95f / maxAmplitude // Leave 5% headroom
            for (i in audioData.indices) {
                // Scales in place and returns the same array.
                audioData[i] *= scaleFactor
            }
        }
        
        return audioData
    }
    
    private fun applyHighPassFilter(audioData: FloatArray, sampleRate: Int, cutoffFreq: Float = 80f): FloatArray {
        // Simple first-order high-pass filter; the first sample is left as is
        val rc = 1.0f / (2.0f * PI.toFloat() * cutoffFreq)
        val dt = 1.0f / sampleRate
        // At 80 Hz and 16 kHz, rc is about 0.001989 and dt is 0.0000625, giving alpha of about
        // 0.9695.
        val alpha = rc / (rc + dt)
        
        if (audioData.isNotEmpty()) {
            var prevInput = audioData[0]
            var prevOutput = audioData[0]
            
            for (i in 1 until audioData.size) {
                val currentInput = audioData[i]
                // Writes in place. prevInput keeps the unfiltered value because audioData[i] is
                // overwritten.
                prevOutput = alpha * (prevOutput + currentInput - prevInput)
                audioData[i] = prevOutput
                prevInput = currentInput
            }
        }
        
        return audioData
    }
    
    fun trimSilence(
        audioData: FloatArray,
        threshold: Float = 0.01f,
        windowSize: Int = 160  // 10ms at 16kHz
    ): FloatArray {
        var start = 0
        var end = audioData.size
        
        // Find start of non-silence - search forward
        if (audioData.size > windowSize * 2) {
            // The search runs only when there are more than two windows. If no frame exceeds the
            // threshold, start stays 0, end stays size, and the whole audio is returned as a copy.
            for (i in 0 until audioData.size - windowSize step windowSize) {
                val frame = audioData.sliceArray(i until min(i + windowSize, audioData.size))
                if (calculateRMS(frame) > threshold) {
                    start = max(0, i - windowSize) // Keep a bit before the speech
                    break
                }
            }
            
            // Find end of non-silence - search BACKWARDS from end
            for (i in (audioData.size - windowSize) downTo windowSize step windowSize) {
                // Backward frames are aligned to the end of the array, not to multiples of
                // windowSize from the start.
                val frame = audioData.sliceArray((i - windowSize) until min(i, audioData.size))
                if (calculateRMS(frame) > threshold) {
                    end = min(audioData.size, i + windowSize) // Keep a bit after the speech
                    break
                }
            }
            
            // If start is not before end, the input array itself is returned.
            if (start < end) {
                return audioData.sliceArray(start until end)
            }
        }
        
        return audioData
    }
    
    fun calculateRMS(audioData: FloatArray): Float {
        if (audioData.isEmpty()) return 0f
        var sum = 0.0
        for (sample in audioData) {
            sum += (sample * sample).toDouble()
        }
        return sqrt(sum / audioData.size).toFloat()
    }
    
    fun calculateVolume(audioData: FloatArray): Float {
        // Convert to percentage
        return calculateRMS(audioData) * 100f
    }
    
    fun detectSilence(
        audioData: FloatArray,
        threshold: Float = 0.01f,
        windowSize: Int = 1600 // 100ms at 16kHz
    ): Boolean {
        // An empty array has an RMS of 0, so it counts as silent for any positive threshold.
        if (audioData.size < windowSize) {
            return calculateRMS(audioData) < threshold
        }
        
        // Check multiple windows
        val numWindows = audioData.size / windowSize
        // Samples after the last full window are not checked. With 5 windows, all 5 must be
        // silent, because 4/5 is not above 0.8.
        var silentWindows = 0
        
        for (i in 0 until numWindows) {
            val start = i * windowSize
            val end = min(start + windowSize, audioData.size)
            val window = audioData.sliceArray(start until end)
            
            if (calculateRMS(window) < threshold) {
                silentWindows++
            }
        }
        
        // Consider silence if more than 80% of windows are silent
        return silentWindows.toFloat() / numWindows > 0.8f
    }
    
    // Normalize individual segment (for chunked processing)
    fun processSegmentForWhisper(audioData: FloatArray, maxGain: Float = 4f): FloatArray {
        if (audioData.isEmpty()) return audioData
        
        // Scale to a 0.95 peak, but never amplify by more than maxGain
        val maxAmplitude = audioData.maxOfOrNull { abs(it) } ?: 0f
        // For example, a peak of 0.1 would need a gain of 9.5. It is capped at 4, which gives a
        // peak of 0.4.
        val scaleFactor = if (maxAmplitude > 0) min(0.95f / maxAmplitude, maxGain) else 1f
        // Works on a copy, so the filter below leaves the caller's array untouched.
        val processed = FloatArray(audioData.size) { audioData[it] * scaleFactor }
        
        // High-pass filter
        return applyHighPassFilter(processed, WHISPER_SAMPLE_RATE)
    }
    
    /**
     * Wavelet Transform (Morlet Wavelet CWT)
     * Computes the Morlet wavelet coefficient of the signal at one frequency
     * @param signal Input audio signal
     * @param frequency Analysis frequency in Hz
     * @param sampleRate Sample rate in Hz
     * @return Wavelet coefficient magnitude
     */
    private fun morletWaveletTransform(signal: FloatArray, frequency: Float, sampleRate: Int): Float {
        if (signal.isEmpty()) return 0f
        
        val k0 = 6f // Morlet wavelet parameter (center frequency)
        // For example, 16000 / 100 gives a scale of 160 and a 640-sample window, while 8000 Hz
        // gives a scale of 2 and an 8-sample window.
        val scale = sampleRate / frequency // Convert frequency to scale
        
        // Convolve signal with Morlet wavelet
        var realPart = 0f
        var imagPart = 0f
        
        // Wavelet support: ~4*scale samples
        val waveletSize = min(signal.size, (4 * scale).toInt())
        // Signals shorter than 4 samples give 0 for every frequency.
        if (waveletSize < 4) return 0f
        
        // Only the first waveletSize samples contribute. The wavelet is evaluated at a single
        // position centred on waveletSize / 2.
        for (t in 0 until waveletSize) {
            val normalizedTime = (t - waveletSize / 2f) / scale
            
            // Morlet wavelet = complex exponential * Gaussian envelope
            val gaussian = exp(-(normalizedTime * normalizedTime) / 2f)
            val phase = (k0 * normalizedTime).toDouble()
            val cosTerm = cos(phase).toFloat() * gaussian
            val sinTerm = gaussian * sin(phase).toFloat()
            
            // Convolve with signal
            if (t < signal.size) {
                realPart += cosTerm * signal[t]
                imagPart += signal[t] * sinTerm
            }
        }
        
        // Return magnitude
        return sqrt(realPart * realPart + imagPart * imagPart)
    }
    
    /**
     * Wavelet-based frequency analysis
     * Returns dominant frequencies in the audio segment
     */
    fun performWaveletAnalysis(audioData: FloatArray, sampleRate: Int = WHISPER_SAMPLE_RATE): WaveletAnalysisResult {
        if (audioData.isEmpty()) {
            return WaveletAnalysisResult(200f, 150f, 0.5f, 800f, 0f)
        }
        
        // Compute wavelet energy at multiple frequencies
        val frequencies = floatArrayOf(100f, 200f, 400f, 800f, 1600f, 3200f, 6400f, 8000f)
        val energies = FloatArray(frequencies.size) { index ->
            morletWaveletTransform(audioData, frequencies[index], sampleRate)
        }
        
        // Find dominant frequencies
        val maxEnergyIndex = energies.indices.maxByOrNull { energies[it] } ?: 0
        val dominantFreq = frequencies[maxEnergyIndex]
        
        // Secondary frequency: strongest of the four lowest bands (100-800Hz)
        val lowBands = energies.sliceArray(0..3)
        // lowBands holds the first four bands, so its indices match those of frequencies.
        val secondEnergyIndex = lowBands.indices.maxByOrNull { lowBands[it] } ?: 1
        val secondaryFreq = frequencies[secondEnergyIndex]
        
        // Low frequency energy (100-400Hz) vs High frequency (3200-8000Hz)
        val lowFreqEnergy = energies.sliceArray(0..2).sum()
        val highFreqEnergy = energies.sliceArray(5..7).sum()
        // Returns 0 when the high bands carry no energy.
        val energyRatio = if (highFreqEnergy > 0) lowFreqEnergy / highFreqEnergy else 0f
        
        // Spectral centroid (center of mass of spectrum)
        var weightedSum = 0f
        var totalEnergy = 0f
        for (i in frequencies.indices) {
            weightedSum += frequencies[i] * energies[i]
            totalEnergy += energies[i]
        }
        val spectralCentroid = if (totalEnergy > 0) weightedSum / totalEnergy else 800f
        
        // Speech quality metric: energy ratio blended with peak-to-average energy
        val peakEnergy = energies.maxOrNull() ?: 0f
        val averageEnergy = energies.average().toFloat()
        val peakToAverage = if (averageEnergy > 0) peakEnergy / averageEnergy else 0f
        
        // peakToAverage is at least 1 whenever energy exists. For example, an energyRatio of 0.5
        // and a peakToAverage of 2 give 0.3 + 0.8 = 1.1, which is clamped to 1.
        val speechQuality = (0.6f * energyRatio + peakToAverage * 0.4f)
            .coerceIn(0f, 1f)
        
        return WaveletAnalysisResult(
            dominantFreq,
            secondaryFreq,
            energyRatio,
            spectralCentroid,
            speechQuality
        )
    }
}

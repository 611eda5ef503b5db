package online.dortetor.transcriber.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import online.dortetor.transcriber.audio.AudioProcessor
import timber.log.Timber
import kotlin.math.abs
import kotlin.math.ln

/**
 * Audio data collector implementation.
 */
internal class AudioDataCollector(
    private val viewModel: AudioRecordingViewModel
) : FlowCollector<FloatArray?> {
    override suspend fun emit(value: FloatArray?) {
        // Null or empty buffers are skipped. Buffers arriving while not recording are dropped
        // without logging.
        if (viewModel._uiState.value.isRecording && value != null && value.isNotEmpty()) {
            val analysis = AudioProcessor.performWaveletAnalysis(value)
            
            // Store previous values for smoothing
            viewModel.previousWaveletAnalysis = viewModel.currentWaveletAnalysis
            viewModel.currentWaveletAnalysis = analysis
            
            // RMS and peak levels of the current buffer
            val rmsLevel = AudioProcessor.calculateRMS(value)
            val peakLevel = value.maxOfOrNull { abs(it) } ?: 0f
            
            // Logarithmic scaling into 0..1
            val logRms = if (rmsLevel > 0) {
                (ln(1f + rmsLevel * 100f) / ln(1f + 100f)).coerceIn(0f, 1f)
            } else 0f
            
            // Maps 0..1 onto 0..1 with a steep start. For example, a peak of 0.01 gives
            // ln(2)/ln(101) ≈ 0.15, and 1.0 gives 1.0.
            val logPeak = if (peakLevel > 0) {
                (ln(1f + peakLevel * 100f) / ln(1f + 100f)).coerceIn(0f, 1f)
            } else 0f
            
            val combinedLevel = maxOf(logRms, logPeak)
            
            // Apply maximum amplitude jump limiter for wave coherence
            val maxJump = viewModel.maxAmplitudeJump
            val levelDifference = kotlin.math.abs(combinedLevel - viewModel.previousVolume)
            // Only rises are capped. Falls pass through and are slowed later by smoothing and
            // decay.
            val cappedLevel = if (levelDifference > maxJump && combinedLevel > viewModel.previousVolume) {
                // Cap upward jumps to maximum allowed change
                viewModel.previousVolume + maxJump
            } else {
                combinedLevel
            }
            
            if (levelDifference > maxJump && combinedLevel > viewModel.previousVolume) {
                Timber.d("WAVE_COHERENCE: Capped amplitude jump from ${levelDifference + cappedLevel} to $cappedLevel")
            }
            
            // Exponential smoothing against the previous volume
            val smoothedVolume = viewModel.previousVolume * (1f - viewModel.volumeSmoothingFactor) + 
                                cappedLevel * viewModel.volumeSmoothingFactor
            
            // Additional temporal smoothing for wave coherence
            val coherentVolume = if (viewModel.previousPreviousVolume > 0f) {
                // Three-point smoothing for smoother transitions
                0.7f * smoothedVolume + 0.15f * viewModel.previousVolume + 0.15f * viewModel.previousPreviousVolume
            } else {
                // The weights 0.7, 0.15 and 0.15 sum to 1. Three-point smoothing starts only once
                // previousPreviousVolume is above zero.
                smoothedVolume
            }
            
            // Gentle decay for silence instead of abrupt stops
            val finalVolume = if (kotlin.math.abs(coherentVolume - viewModel.previousVolume) < viewModel.minimumVolumeChange && cappedLevel < viewModel.previousVolume) {
                // Gradual decay instead of matching current level
                viewModel.previousVolume * 0.98f
            } else {
                // When the level is falling and the change is below minimumVolumeChange, the
                // volume drops 2% per buffer instead.
                coherentVolume
            }
            
            // Update smoothing history
            viewModel.previousPreviousVolume = viewModel.previousVolume
            // previousPreviousVolume must be shifted before previousVolume is overwritten, or both
            // would hold finalVolume.
            viewModel.previousVolume = finalVolume
            
            // Single state update
            viewModel._uiState.update { 
                // One update carries both amplitude and analysis, so observers never see one new
                // and the other stale.
                it.copy(
                    volume = finalVolume,
                    waveletAnalysis = analysis
                )
            }
            
            // Debug logging
            Timber.d("WAVEFORM_LIVE: RMS=${rmsLevel}, Peak=${peakLevel}, " +
                    "LogRMS=${logRms}, LogPeak=${logPeak}, Raw=$cappedLevel, Smoothed=$finalVolume")
            
            // Debug high smoothing activity
            if (rmsLevel > 0.0001f || peakLevel > 0.0001f) {
                Timber.w("AUDIO_SMOOTH: Raw=$cappedLevel, Previous=${viewModel.previousVolume}, Smoothed=$finalVolume")
            }
            
        } else if (viewModel._uiState.value.isRecording) {
            Timber.w("WAVEFORM_DEBUG: Recording but no audio data - currentData=${value?.size ?: "null"}")
        }
    }
}

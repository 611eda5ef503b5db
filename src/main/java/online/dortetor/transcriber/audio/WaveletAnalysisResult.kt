/*
 * Holds five float measures from one audio analysis as a single value.
 */
package online.dortetor.transcriber.audio

data class WaveletAnalysisResult(
    val dominantFrequency: Float,
    val fundamentalFrequency: Float,
    val harmonicRatio: Float,
    val spectralCentroid: Float,
    val voiceActivity: Float
)

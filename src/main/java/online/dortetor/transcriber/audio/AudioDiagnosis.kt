/*
 * Holds the outcome of one diagnostic pass over the recording setup.
 */
package online.dortetor.transcriber.audio

data class AudioDiagnosis(
    val issues: List<String>,
    val suggestions: List<String>,
    val isHealthy: Boolean
)

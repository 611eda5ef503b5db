/*
 * Bundles a handled error with retry availability, an optional callback and a hint.
 */
package online.dortetor.transcriber.audio

data class AudioErrorResult(
    val error: AudioError,
    val canRetry: Boolean,
    val retryAction: (() -> Unit)? = null,
    val additionalInfo: String? = null
)

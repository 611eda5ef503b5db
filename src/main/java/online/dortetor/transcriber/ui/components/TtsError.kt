/*
 * Sealed set of text-to-speech failures: one engine-unavailable singleton plus three cases
 * carrying a message or language string.
 */
package online.dortetor.transcriber.ui.components

/**
 * TTS错误类型
 */
sealed class TtsError {
    object EngineNotAvailable : TtsError()
    data class InitializationFailed(val message: String) : TtsError()
    data class LanguageNotSupported(val language: String) : TtsError()
    data class PlaybackFailed(val message: String) : TtsError()
}

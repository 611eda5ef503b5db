package online.dortetor.transcriber.ui.components

/**
 * TTS状态
 */
data class TextToSpeechUiState(
    val isInitialized: Boolean = false,
    val isPlaying: Boolean = false,
    val isPaused: Boolean = false,
    val error: TtsError? = null,
)

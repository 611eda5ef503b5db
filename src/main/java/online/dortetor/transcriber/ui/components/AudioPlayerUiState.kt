package online.dortetor.transcriber.ui.components

/**
 * State of the recording player card; positions and duration are in milliseconds.
 */
data class AudioPlayerUiState(
    val isLoaded: Boolean = false,
    val isPlaying: Boolean = false,
    val duration: Int = 0,
    val currentPosition: Int = 0,
    val errorMessage: String = ""
)

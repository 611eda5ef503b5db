package online.dortetor.transcriber.ui.session

/**
 * Stan buttonu
 */
private data class ButtonState(
    val sessionMode: SessionMode,
    val isExpanded: Boolean,
)

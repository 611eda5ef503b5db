package online.dortetor.transcriber.ui.session

/**
 * Stan buttonu
 */
internal data class ButtonState(
    val sessionMode: SessionMode,
    val isExpanded: Boolean,
)

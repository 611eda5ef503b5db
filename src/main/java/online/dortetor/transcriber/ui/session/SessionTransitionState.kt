package online.dortetor.transcriber.ui.session

/** Target state of the session mode transition container. */
data class SessionTransitionState(
    val sessionMode: SessionMode,
    val hasPreview: Boolean,
    val isVisible: Boolean,
)

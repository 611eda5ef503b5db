package online.dortetor.transcriber.ui.animation

/**
 * How a screen enters and leaves in ScreenTransitions.AnimatedScreenContainer.
 */
enum class ScreenType {
    PRIMARY,
    SECONDARY,
    MODAL,
    OVERLAY
}

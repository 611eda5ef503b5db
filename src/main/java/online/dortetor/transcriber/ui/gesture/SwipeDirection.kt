package online.dortetor.transcriber.ui.gesture

/**
 * Направления swipe жестов
 */
enum class SwipeDirection {
    /**
     * Only the four axis directions exist; there are no diagonal values.
     */
    LEFT, RIGHT, UP, DOWN
}

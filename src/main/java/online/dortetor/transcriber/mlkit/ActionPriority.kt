package online.dortetor.transcriber.mlkit

/**
 * Priority levels for action items.
 */
enum class ActionPriority {
    /**
     * Declared highest first, so natural enum ordering sorts HIGH first.
     */
    HIGH, MEDIUM, LOW
}

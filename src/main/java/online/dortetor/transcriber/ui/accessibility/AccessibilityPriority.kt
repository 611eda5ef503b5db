package online.dortetor.transcriber.ui.accessibility

/**
 * Accessibility priority levels.
 */
enum class AccessibilityPriority {
    /**
     * Declared in ascending order, and enum comparison follows declaration order.
     */
    LOW,
    NORMAL,
    HIGH,
}

package online.dortetor.transcriber.ui.gesture

/**
 * Конфигурация жестов
 */
data class GestureConfig(
    val swipeThreshold: Float = 100f,
    val velocityThreshold: Float = 800f,
    val longPressDelay: Long = 500L,
    val hapticFeedbackEnabled: Boolean = true,
    val animationDuration: Int = 300
)

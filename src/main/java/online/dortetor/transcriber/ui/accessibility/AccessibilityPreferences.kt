package online.dortetor.transcriber.ui.accessibility

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Accessibility preferences and settings.
 */
data class AccessibilityPreferences(
    val isHighContrastEnabled: Boolean = false,
    val isLargeTextEnabled: Boolean = false,
    val isTalkBackEnabled: Boolean = false,
    val isReduceMotionEnabled: Boolean = false,
    val fontScaleMultiplier: Float = 1.0f,
    val minimumTouchTargetSize: Dp = 48.dp,
)

package online.dortetor.transcriber.ui.gesture

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Действие для swipe жеста
 */
data class SwipeAction(
    val icon: ImageVector,
    val color: Color,
    val backgroundColor: Color,
    val label: String,
    val onAction: () -> Unit
)

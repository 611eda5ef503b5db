package online.dortetor.transcriber.ui.gesture

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Элемент контекстного меню
 */
data class ContextMenuItem(
    val text: String,
    val icon: ImageVector? = null,
    val onClick: () -> Unit
)

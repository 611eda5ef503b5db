/*
 * Enumerates the two recording-session kinds, each carrying a display label, an outlined Material
 * icon and a short description.
 */
package online.dortetor.transcriber.ui.notes

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.Note
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Session type enum
 */
enum class SessionType(
    val displayName: String,
    val icon: ImageVector,
    val description: String
) {
    SINGLE("Single", Icons.Outlined.Note, "Single recording session"),
    MULTI("Multi", Icons.Outlined.Layers, "Multiple recording sessions")
}

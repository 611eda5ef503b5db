/*
 * Defines the fixed note categories, each with a display label, an icon and a theme color; the
 * classifier returns them and the UI shows them.
 */
package online.dortetor.transcriber.ui.notes

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * color is a composable lambda because MaterialTheme.colorScheme can only be read during
 * composition, so it must be invoked from composable code.
 */
enum class NoteCategory(
    val displayName: String,
    val icon: ImageVector,
    val color: @Composable () -> Color
) {
    TECHNICAL(
        "Technical",
        Icons.Default.Build,
        { MaterialTheme.colorScheme.primary }
    ),

    CREATIVE(
        "Creative",
        Icons.Default.Palette,
        { MaterialTheme.colorScheme.secondary }
    ),

    PERSONAL(
        "Personal",
        Icons.Default.Person,
        { MaterialTheme.colorScheme.tertiary }
    ),

    /**
     * Uses the primary color like TECHNICAL, so the two differ only in label and icon.
     */
    MEETING(
        "Meeting",
        Icons.Default.Groups,
        { MaterialTheme.colorScheme.primary }
    ),

    /**
     * Shown as General; the classifier returns it for blank text or after an error.
     */
    UNKNOWN(
        "General",
        Icons.Default.Description,
        { MaterialTheme.colorScheme.outline }
    )
}

/*
 * Draws a loading overlay over the full available area while isLoading is true, and nothing
 * otherwise. A half-transparent black scrim dims everything beneath it. A rounded surface panel in
 * the centre shows a spinner, the main message and a muted subtitle.
 */
package online.dortetor.transcriber.ui.global

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * A full-screen scrim with a spinner and the two texts, drawn while isLoading.
 */
@Composable
fun GlobalLoadingOverlay(
    isLoading: Boolean,
    message: String,
    subtitle: String
) {
    // The early return emits nothing, so a hidden overlay takes no layout space.
    if (!isLoading) return
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier
                .background(MaterialTheme.colorScheme.surface, MaterialTheme.shapes.large)
                .padding(24.dp)
        ) {
            CircularProgressIndicator(modifier = Modifier.size(48.dp))
            Text(message, style = MaterialTheme.typography.titleMedium)
            Text(
                subtitle,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

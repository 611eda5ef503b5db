/*
 * Wraps an up-navigation callback as a composable function value that can fill a top bar's
 * navigation icon slot.
 */
package online.dortetor.transcriber.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

// Top bar navigation icon that calls back when pressed.
internal class NavigateUpButton(
    private val onNavigateUp: () -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The callback goes straight to onClick, and the arrow is auto-mirrored, so it flips in
        // right-to-left layouts.
        IconButton(
            onClick = onNavigateUp,
            content = {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Back"
                )
            }
        )
    }
}

/*
 * Draws a 26dp white icon that shows Pause while the text-to-speech state reports playing and Play
 * otherwise, so it offers the opposite action.
 */
package online.dortetor.transcriber.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun PlayPauseIcon(
    uiState: MutableState<TextToSpeechUiState>
) {
    // The arguments are positional: image, content description, modifier, tint. The icon and its
    // description both read isPlaying, so they change together.
    Icon(
        if (uiState.value.isPlaying)
            Icons.Default.Pause else Icons.Default.PlayArrow,
        if (uiState.value.isPlaying)
            "Pause" else "Play",
        Modifier.size(26.dp), Color.White
    )
}

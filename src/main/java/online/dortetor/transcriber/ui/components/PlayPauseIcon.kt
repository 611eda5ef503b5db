package online.dortetor.transcriber.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
private fun PlayPauseIcon(uiState: MutableState<TextToSpeechUiState>) {
    // Reading uiState.value here makes this recompose when isPlaying changes. The icon and
    // description show the action a tap performs: Pause while playing, otherwise Play.
    Icon(
        imageVector = if (uiState.value.isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
        contentDescription = if (uiState.value.isPlaying) "Pause" else "Play",
        modifier = Modifier.size(24.dp),
        tint = Color.White
    )
}

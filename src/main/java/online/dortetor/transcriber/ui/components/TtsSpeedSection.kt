/*
 * Draws a text-to-speech speed slider and sends each change to three places: the shared speed
 * state, the live TTS engine and the saved settings. TtsSpeedSection builds the change handler.
 * TtsSpeedControls draws the label, slider and value, and passes snapped values back through that
 * handler.
 */
package online.dortetor.transcriber.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import online.dortetor.transcriber.tts.TtsManager
import online.dortetor.transcriber.ui.settings.SettingsPreferencesManager

@Composable
internal fun AnimatedVisibilityScope.TtsSpeedSection(
    ttsManager: TtsManager,
    coroutineScope: CoroutineScope,
    settingsManager: SettingsPreferencesManager,
    currentSpeed: MutableState<Float>
) {
    // Remembered, so the lambda stays the same across recompositions and is rebuilt only when the
    // manager, scope or settings change.
    val onSpeedChange: (Float) -> Unit = remember(ttsManager, coroutineScope, settingsManager) {
        { speed: Float ->
            currentSpeed.value = speed
            // The engine gets the new rate at once, without waiting for the save below.
            ttsManager.setSpeechRate(speed)
            // Save the speed to preferences
            coroutineScope.launch {
                // Saving runs in its own coroutine so dragging is not blocked; every reported
                // value launches one save.
                settingsManager.setTtsSpeed(speed)
            }
        }
    }
    
    TtsSpeedControls(
        currentSpeed = currentSpeed.value,
        onSpeedChange = onSpeedChange
    )
}

/**
 * Speed slider over 0.5x..3.0x in 0.25 steps, the range and step of the compact player's buttons.
 */
@Composable
private fun TtsSpeedControls(
    currentSpeed: Float,
    onSpeedChange: (Float) -> Unit
) {
    // The slider takes weight 1, so it fills the width left between the two text labels.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "Speed:",
            style = MaterialTheme.typography.labelMedium,
            color = Color.White,
            fontWeight = FontWeight.SemiBold
        )
        // With steps = 9 there are nine stops between the ends, giving eleven positions 0.25
        // apart. A thumb value of 1.2499999 times 4 is 4.9999996, which rounds to 5 and is
        // reported as 1.25.
        Slider(
            value = currentSpeed,
            // Snapped positions are quarter steps; rounding keeps float noise out of the shown value.
            onValueChange = { onSpeedChange((it * 4).roundToInt() / 4f) },
            valueRange = 0.5f..3.0f,
            steps = 9,
            modifier = Modifier.weight(1f),
            colors = SliderDefaults.colors(
                thumbColor = Color.White,
                activeTrackColor = Color.White.copy(alpha = 0.8f),
                inactiveTrackColor = Color.White.copy(alpha = 0.3f)
            )
        )
        // Uses the Float's default text form, so 1 shows as 1.0x and 1.25 as 1.25x.
        Text(
            text = "${currentSpeed}x",
            style = MaterialTheme.typography.bodyMedium,
            color = Color.White,
            fontWeight = FontWeight.ExtraBold
        )
    }
}

package online.dortetor.transcriber.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import online.dortetor.transcriber.tts.TtsManager
import online.dortetor.transcriber.ui.settings.SettingsPreferencesManager

@Composable
private fun AnimatedVisibilityScope.TtsSpeedSection(
    ttsManager: TtsManager,
    coroutineScope: CoroutineScope,
    settingsManager: SettingsPreferencesManager,
    currentSpeed: MutableState<Float>
) {
    // Rebuilt only when one of the three keys changes. Between rebuilds, the lambda keeps the
    // currentSpeed object it first captured.
    val onSpeedChange: (Float) -> Unit = remember(ttsManager, coroutineScope, settingsManager) {
        { speed: Float ->
            currentSpeed.value = speed
            // The engine gets the new rate at once, while saving runs later in a coroutine, so a
            // slider drag is never blocked.
            ttsManager.setSpeechRate(speed)
            // Save the speed to preferences
            coroutineScope.launch {
                settingsManager.setTtsSpeed(speed)
            }
        }
    }
    
    TtsSpeedControls(
        currentSpeed = currentSpeed.value,
        onSpeedChange = onSpeedChange
    )
}

/*
 * Suspends while reading the saved text-to-speech speed from settings, then puts it into the given
 * Compose state holder.
 */
package online.dortetor.transcriber.ui.components

import androidx.compose.runtime.MutableState
import online.dortetor.transcriber.ui.settings.SettingsPreferencesManager

suspend fun loadTtsSpeedEffect(
    settingsPreferencesManager: SettingsPreferencesManager,
    playerSpeed: MutableState<Float>
) {
    playerSpeed.value = settingsPreferencesManager.getTtsSpeed()
}

/*
 * Copies the saved TTS speed from settings into a Compose state; it must run inside a coroutine.
 */
package online.dortetor.transcriber.ui.components

import androidx.compose.runtime.MutableState
import online.dortetor.transcriber.ui.settings.SettingsPreferencesManager

private suspend fun loadTtsSpeed(manager: SettingsPreferencesManager, state: MutableState<Float>) {
    state.value = manager.getTtsSpeed()
}

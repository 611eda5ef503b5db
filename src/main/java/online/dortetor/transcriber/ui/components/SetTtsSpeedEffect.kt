/*
 * Suspends while saving a new text-to-speech speed through the settings manager and returns
 * nothing.
 */
package online.dortetor.transcriber.ui.components

import online.dortetor.transcriber.ui.settings.SettingsPreferencesManager

suspend fun setTtsSpeedEffect(
    settingsPreferencesManager: SettingsPreferencesManager,
    newSpeed: Float
) {
    settingsPreferencesManager.setTtsSpeed(newSpeed)
}

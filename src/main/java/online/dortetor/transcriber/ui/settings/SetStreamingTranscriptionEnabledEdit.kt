/*
 * Stores whether streaming transcription is enabled, overwriting any earlier value.
 */
package online.dortetor.transcriber.ui.settings

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setStreamingTranscriptionEnabled(enabled: Boolean) {
    set(SettingsPreferencesManager.STREAMING_TRANSCRIPTION_KEY, enabled)
}

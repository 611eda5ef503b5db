/*
 * Emits the streaming transcription flag for each snapshot; when the key is absent it uses
 * SettingsPreferencesManager.streamingDefault rather than a fixed false.
 */
package online.dortetor.transcriber.ui.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class StreamingTranscriptionMappingCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SettingsPreferencesManager.STREAMING_TRANSCRIPTION_KEY] ?: SettingsPreferencesManager.streamingDefault)
    }
}

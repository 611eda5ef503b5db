/*
 * Maps a Preferences flow to the streaming transcription flag, handing each snapshot to
 * StreamingTranscriptionMappingCollector on every collect call.
 */
package online.dortetor.transcriber.ui.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class StreamingTranscriptionFlow(
    private val source: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(StreamingTranscriptionMappingCollector(collector))
    }
}

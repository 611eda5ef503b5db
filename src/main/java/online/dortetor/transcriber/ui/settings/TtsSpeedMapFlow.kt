/*
 * Exposes a Preferences flow as a Float speed flow; each collection wraps the collector in
 * TtsSpeedCollector, which emits once per upstream value.
 */
package online.dortetor.transcriber.ui.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TtsSpeedMapFlow(private val upstream: Flow<Preferences>) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        upstream.collect(
            TtsSpeedCollector(collector)
        )
    }
}

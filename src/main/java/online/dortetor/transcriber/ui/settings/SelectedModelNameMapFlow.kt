/*
 * Each collect call subscribes to upstream anew, routing every Preferences value through
 * SelectedModelNameCollector to the caller as a model name.
 */
package online.dortetor.transcriber.ui.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SelectedModelNameMapFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(
            SelectedModelNameCollector(collector)
        )
    }
}

/*
 * Adapts a Preferences flow into a flow of language codes by wrapping each caller's collector in
 * LanguageCodeCollector, which maps every emitted value.
 */
package online.dortetor.transcriber.ui.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LanguageCodeMapFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(
            LanguageCodeCollector(collector)
        )
    }
}

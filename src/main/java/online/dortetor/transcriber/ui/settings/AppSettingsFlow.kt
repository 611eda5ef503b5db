/*
 * Adapts a Preferences flow into an AppSettings flow; each collect call collects the source anew,
 * mapping every snapshot through AppSettingsMappingCollector.
 */
package online.dortetor.transcriber.ui.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AppSettingsFlow(
    private val source: Flow<Preferences>
) : Flow<AppSettings> {
    override suspend fun collect(collector: FlowCollector<AppSettings>) {
        source.collect(AppSettingsMappingCollector(collector))
    }
}

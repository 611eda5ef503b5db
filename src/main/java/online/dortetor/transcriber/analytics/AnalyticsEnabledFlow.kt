package online.dortetor.transcriber.analytics

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow wrapper for analyticsEnabled that extracts it from preferences.
 */
internal class AnalyticsEnabledFlow(
    private val flow: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Emits once per preferences snapshot; an empty snapshot yields true through the
        // collector's default.
        flow.collect(AnalyticsEnabledCollector(collector))
    }
}

/*
 * Adapts a stream of stored preferences into a stream of the analytics-enabled flag, treating a
 * missing entry as enabled.
 */
package online.dortetor.transcriber.analytics

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class AnalyticsEnabledCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[AnalyticsConsent.ANALYTICS_ENABLED_KEY] ?: true)
    }
}

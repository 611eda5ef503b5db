/*
 * Turns each emitted preferences snapshot into the acknowledgment flag read from the
 * consent-version key, defaulting to false when absent.
 */
package online.dortetor.transcriber.analytics

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class HasConsentBeenAcknowledgedCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[AnalyticsConsent.CONSENT_VERSION_KEY] ?: false)
    }
}

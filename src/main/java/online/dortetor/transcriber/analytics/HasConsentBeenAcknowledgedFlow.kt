/*
 * Exposes stored preferences as a Boolean stream saying whether consent was acknowledged.
 */
package online.dortetor.transcriber.analytics

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow wrapper for hasConsentBeenAcknowledged that extracts it from preferences.
 */
internal class HasConsentBeenAcknowledgedFlow(
    private val flow: Flow<Preferences>,
) : Flow<Boolean> {
    /**
     * Each collect subscribes to the source again, emitting one flag per snapshot.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(HasConsentBeenAcknowledgedCollector(collector))
    }
}

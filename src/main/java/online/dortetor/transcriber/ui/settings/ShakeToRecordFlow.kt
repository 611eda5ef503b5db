/*
 * Adapts a preferences flow into a Boolean shake-to-record flow, and each collect subscribes to
 * the upstream flow anew.
 */
package online.dortetor.transcriber.ui.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits [Preferences] mapped to the effective shake-to-record preference.
 */
internal class ShakeToRecordFlow(
    private val flow: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // The wrapping collector maps every upstream snapshot before it reaches the caller.
        flow.collect(ShakeToRecordFlowCollector(collector))
    }
}

/*
 * Exposes a Boolean flow that emits false once for each Preferences snapshot from the source,
 * whatever that snapshot contains.
 */
package online.dortetor.transcriber.ui.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ConstantFalseFlow(
    private val source: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(ConstantFalseMappingCollector(collector))
    }
}

/*
 * Ignores each Preferences value and emits false, giving downstream exactly one false per upstream
 * emission.
 */
package online.dortetor.transcriber.ui.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class ConstantFalseMappingCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(false)
    }
}

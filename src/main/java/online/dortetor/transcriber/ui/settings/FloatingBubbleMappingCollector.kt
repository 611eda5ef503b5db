/*
 * Emits the stored floating bubble flag for each snapshot and treats a missing key as false, so an
 * empty store turns it off.
 */
package online.dortetor.transcriber.ui.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class FloatingBubbleMappingCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SettingsPreferencesManager.FLOATING_BUBBLE_KEY] ?: false)
    }
}

/*
 * Maps each preferences snapshot to the shake-to-record flag and forwards it downstream, one
 * emission per snapshot.
 */
package online.dortetor.transcriber.ui.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits [Preferences] mapped to the effective shake-to-record preference.
 */
internal class ShakeToRecordFlowCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key reads as true, so empty preferences emit true.
        downstream.emit(value[SettingsPreferencesManager.SHAKE_TO_RECORD_KEY] ?: true)
    }
}

package online.dortetor.transcriber.ui.settings

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences

import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits one empty snapshot, so every key reads as absent downstream.
 */
internal class ShakeToRecordEmptyEmitter {
    suspend fun emitEmpty(collector: FlowCollector<Preferences>) {
        // Falls back to empty preferences when reading fails
        collector.emit(emptyPreferences())
    }
}

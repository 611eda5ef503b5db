/*
 * Recovers from a failed settings read by logging the error and then emitting empty preferences,
 * so the mapping collectors here produce their all-default values.
 */
package online.dortetor.transcriber.ui.settings

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences

import kotlinx.coroutines.flow.FlowCollector

import timber.log.Timber

internal class SettingsFlowErrorHandler {
    suspend fun handle(collector: FlowCollector<Preferences>, e: Throwable) {
        Timber.e(e, "Error reading app settings")
        val emptyPreferences = emptyPreferences()
        collector.emit(emptyPreferences)
    }
}

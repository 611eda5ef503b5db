/*
 * Turns a read error of any type into a single empty Preferences emission rather than rethrowing
 * it.
 */
package online.dortetor.transcriber.ui.settings

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Preferences>.enabledEnvelopeIdsFallback(e: Throwable) {
    emit(emptyPreferences())
}

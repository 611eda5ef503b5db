/*
 * Emits one empty Preferences for whatever throwable it gets, in the shape of a Flow.catch
 * handler.
 */
package online.dortetor.transcriber.ui.settings

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Preferences>.customEnvelopesJsonFallback(e: Throwable) {
    emit(emptyPreferences())
}

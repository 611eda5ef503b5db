/*
 * Answers any throwable by emitting empty Preferences once, so the collector gets a value instead
 * of an exception.
 */
package online.dortetor.transcriber.ui.settings

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Preferences>.floatingBubbleFallback(e: Throwable) {
    emit(emptyPreferences())
}

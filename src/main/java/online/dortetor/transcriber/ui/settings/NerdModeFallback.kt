/*
 * A suspend extension on a Preferences collector whose signature matches a Flow.catch handler; it
 * swallows the error rather than propagating it.
 */
package online.dortetor.transcriber.ui.settings

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Pentru orice excepție la citire -> emit `emptyPreferences()`.
 */
internal suspend fun FlowCollector<Preferences>.nerdModeFallback(e: Throwable) {
    emit(emptyPreferences())
}

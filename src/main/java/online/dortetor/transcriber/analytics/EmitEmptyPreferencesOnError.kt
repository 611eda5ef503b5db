package online.dortetor.transcriber.analytics

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

/**
 * Logs a failure to read the consent settings and falls back to empty preferences.
 */
internal suspend fun FlowCollector<Preferences>.emitEmptyPreferencesOnError(throwable: Throwable) {
    Timber.e(throwable, "Error reading analytics consent settings")
    // Emitting empty preferences lets each reader apply its own default instead of ending the flow
    // with an error.
    emit(emptyPreferences())
}

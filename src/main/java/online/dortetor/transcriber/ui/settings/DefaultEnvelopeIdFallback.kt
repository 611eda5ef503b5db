package online.dortetor.transcriber.ui.settings

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Orice eroare la citirea DataStore-ului este înlocuită cu preferințe goale.
 */
internal suspend fun FlowCollector<Preferences>.defaultEnvelopeIdFallback(e: Throwable) {
    // The exception e is ignored; after this, every key lookup returns null.
    emit(emptyPreferences())
}

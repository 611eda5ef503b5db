/*
 * Clears every entry of the edit, leaving no consent values.
 */
package online.dortetor.transcriber.analytics

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.resetToDefaults() {
    clear()
}

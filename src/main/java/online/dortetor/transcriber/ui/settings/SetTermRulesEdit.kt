/*
 * Stores the encoded term rules set, or deletes the key entirely when the set is empty.
 */
package online.dortetor.transcriber.ui.settings

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setTermRules(encoded: Set<String>) {
    if (encoded.isEmpty()) {
        remove(SettingsPreferencesManager.TERM_RULES_KEY)
    } else {
        set(SettingsPreferencesManager.TERM_RULES_KEY, encoded)
    }
}

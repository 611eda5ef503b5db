package online.dortetor.transcriber.ui.settings

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Removes every stored setting so that the defaults apply again.
 */
fun MutablePreferences.resetToDefaults() {
    // Drops every stored key, including envelope, term-rule and toggle entries that saveSettings
    // never writes.
    clear()
}

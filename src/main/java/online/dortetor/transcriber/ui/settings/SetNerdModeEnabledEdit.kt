/*
 * Stores whether nerd mode is enabled, overwriting any earlier value.
 */
package online.dortetor.transcriber.ui.settings

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setNerdModeEnabled(enabled: Boolean) {
    set(SettingsPreferencesManager.NERD_MODE_KEY, enabled)
}

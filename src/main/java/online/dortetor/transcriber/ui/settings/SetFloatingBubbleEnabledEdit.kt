/*
 * Stores whether the floating bubble is enabled, overwriting any earlier value.
 */
package online.dortetor.transcriber.ui.settings

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setFloatingBubbleEnabled(enabled: Boolean) {
    set(SettingsPreferencesManager.FLOATING_BUBBLE_KEY, enabled)
}

/*
 * Stores whether shake to record is enabled, overwriting any earlier value.
 */
package online.dortetor.transcriber.ui.settings

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setShakeToRecordEnabled(enabled: Boolean) {
    set(SettingsPreferencesManager.SHAKE_TO_RECORD_KEY, enabled)
}

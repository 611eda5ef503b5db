/*
 * Overwrites the stored custom envelopes JSON with the given string as is.
 */
package online.dortetor.transcriber.ui.settings

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setCustomEnvelopesJson(json: String) {
    set(SettingsPreferencesManager.CUSTOM_ENVELOPES_KEY, json)
}

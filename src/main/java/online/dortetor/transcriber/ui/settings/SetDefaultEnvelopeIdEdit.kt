/*
 * Overwrites the stored default envelope id with the given string.
 */
package online.dortetor.transcriber.ui.settings

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setDefaultEnvelopeId(id: String) {
    set(SettingsPreferencesManager.DEFAULT_ENVELOPE_ID_KEY, id)
}

/*
 * Replaces the whole stored set of enabled envelope ids; an empty set is still stored.
 */
package online.dortetor.transcriber.ui.settings

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setEnabledEnvelopeIds(ids: Set<String>) {
    set(SettingsPreferencesManager.ENABLED_ENVELOPE_IDS_KEY, ids)
}

package online.dortetor.transcriber.ui.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class LanguageCodeCollector(private val downstream: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key yields SupportedLanguage.getDefault().code, so downstream always receives a
        // non-null code.
        val result = value[SettingsPreferencesManager.LANGUAGE_CODE_KEY] ?: SupportedLanguage.getDefault().code
        return downstream.emit(result)
    }
}

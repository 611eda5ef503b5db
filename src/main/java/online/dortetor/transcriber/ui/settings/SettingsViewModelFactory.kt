/*
 * Supplies a SettingsViewModel built with the given Application and SettingsPreferencesManager
 * when a ViewModelProvider asks for it, and rejects other classes.
 */
package online.dortetor.transcriber.ui.settings

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class SettingsViewModelFactory(
    private val application: Application,
    private val settingsPreferencesManager: SettingsPreferencesManager
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also matches a requested supertype such as ViewModel itself, which then
        // gets a SettingsViewModel.
        if (modelClass.isAssignableFrom(SettingsViewModel::class.java)) {
            return SettingsViewModel(application, settingsPreferencesManager) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}

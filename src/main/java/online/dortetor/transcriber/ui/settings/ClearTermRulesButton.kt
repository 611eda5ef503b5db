/*
 * Shows a fixed "Clear All" text button that passes each tap to the view model's clearTermRules.
 */
package online.dortetor.transcriber.ui.settings

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * Text button that removes all term rules.
 */
@Composable
internal fun ClearTermRulesButton(settingsViewModel: SettingsViewModel) {
        // The tap goes straight to clearTermRules, with no confirmation step first.
        TextButton(
            onClick = {
                settingsViewModel.clearTermRules()
            }
        ) {
            Text("Clear All")
        }
}

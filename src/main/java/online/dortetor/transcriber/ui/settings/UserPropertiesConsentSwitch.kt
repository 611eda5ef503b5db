/*
 * Draws a switch that reflects the user-properties consent flag from a consent State and forwards
 * each toggle to updateUserPropertiesConsent. Its position changes only when the update reaches
 * consentState.
 */
package online.dortetor.transcriber.ui.settings

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import online.dortetor.transcriber.analytics.ConsentSettings

/**
 * Switch bound to the user-properties consent flag.
 */
internal class UserPropertiesConsentSwitch(
    private val settingsViewModel: SettingsViewModel,
    private val consentState: State<ConsentSettings>,
) {
    @Composable
    operator fun invoke() {
        val consent = consentState.value
        // Reusing this lambda across recompositions until the view model changes keeps
        // onCheckedChange stable for the Switch.
        val onCheckedChange: (Boolean) -> Unit = remember(settingsViewModel) {
            { newValue -> settingsViewModel.updateUserPropertiesConsent(newValue) }
        }
        Switch(
            checked = consent.userPropertiesEnabled,
            onCheckedChange = onCheckedChange,
        )
    }
}

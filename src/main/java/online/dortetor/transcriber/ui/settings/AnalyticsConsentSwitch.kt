/*
 * Draws a Material switch that reflects the analytics flag from a consent State and forwards each
 * toggle to updateAnalyticsEnabled on the view model. The switch keeps no state of its own, so its
 * position changes only when the update reaches consentState. When checked, it uses the theme's
 * primary colours.
 */
package online.dortetor.transcriber.ui.settings

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import online.dortetor.transcriber.analytics.ConsentSettings

/**
 * Switch bound to the analytics consent flag.
 */
internal class AnalyticsConsentSwitch(
    private val settingsViewModel: SettingsViewModel,
    private val consentState: State<ConsentSettings>,
) {
    @Composable
    operator fun invoke() {
        val consent = consentState.value
        // Keyed on the view model, so recompositions reuse the same lambda instance unless the
        // view model changes.
        val onCheckedChange: (Boolean) -> Unit = remember(settingsViewModel) {
            { newValue -> settingsViewModel.updateAnalyticsEnabled(newValue) }
        }
        Switch(
            checked = consent.analyticsEnabled,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = MaterialTheme.colorScheme.onPrimary,
                checkedTrackColor = MaterialTheme.colorScheme.primary,
            ),
        )
    }
}

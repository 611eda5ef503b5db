/*
 * Renders the shake-to-record toggle. It saves each change through SettingsViewModel and, when the
 * floating bubble is on, cycles FloatingBubbleService so the service runs again after the change.
 */
package online.dortetor.transcriber.ui.settings

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import online.dortetor.transcriber.bubble.FloatingBubbleService

internal class ShakeToRecordSwitch(
    private val settingsViewModel: SettingsViewModel,
    private val floatingBubbleEnabled: State<Boolean>,
    private val bubbleContext: android.content.Context,
    private val shakeToRecordEnabled: State<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The checked position follows shakeToRecordEnabled, not the tap itself.
        Switch(
            checked = shakeToRecordEnabled.value,
            onCheckedChange = { enabled ->
                settingsViewModel.updateShakeToRecord(enabled)
                // Restart the running bubble service
                if (floatingBubbleEnabled.value) {
                    // Stop comes before start. When the bubble is off neither call runs, so this
                    // toggle never launches the service on its own.
                    FloatingBubbleService.stop(bubbleContext)
                    FloatingBubbleService.start(bubbleContext)
                }
            },
            colors = SwitchDefaults.colors(
                checkedThumbColor = MaterialTheme.colorScheme.onPrimary,
                checkedTrackColor = MaterialTheme.colorScheme.primary,
            ),
        )
    }
}

/*
 * Material 3 switch bound to streamingEnabled that passes each toggle to
 * updateStreamingTranscription, drawing its checked state in the theme's primary colours.
 */
package online.dortetor.transcriber.ui.settings

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/**
 * Switch component for toggling streaming transcription.
 */
@Composable
internal fun StreamingSwitch(
    settingsViewModel: SettingsViewModel,
    streamingEnabled: State<Boolean>
) {
                // checked reads only the State passed in, so the switch flips on screen only after
                // the view model's update reaches streamingEnabled, not at the tap itself.
                Switch(
                    checked = streamingEnabled.value,
                    onCheckedChange = { settingsViewModel.updateStreamingTranscription(it) },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = MaterialTheme.colorScheme.onPrimary,
                        checkedTrackColor = MaterialTheme.colorScheme.primary
                    )
                )
}

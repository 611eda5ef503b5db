/*
 * Renders the floating-bubble toggle and turns each change into a setting update plus a service
 * start or stop. The switch position comes only from the floatingBubbleEnabled state. Turning it
 * on without overlay permission therefore leaves it off: pendingBubbleEnable is raised and the
 * system overlay-permission screen opens. Turning it off saves false and stops
 * FloatingBubbleService.
 */
package online.dortetor.transcriber.ui.settings

import android.content.Intent
import android.net.Uri
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import online.dortetor.transcriber.bubble.FloatingBubbleService

internal class FloatingBubbleSwitch(
    private val bubbleContext: android.content.Context,
    private val settingsViewModel: SettingsViewModel,
    private val floatingBubbleEnabled: State<Boolean>,
    private val pendingBubbleEnable: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Switch(
            checked = floatingBubbleEnabled.value,
            onCheckedChange = { enabled ->
                if (enabled) {
                    // Permission is checked on every tap rather than remembered, so a grant made
                    // since the last tap takes effect at once.
                    if (android.provider.Settings.canDrawOverlays(bubbleContext)) {
                        settingsViewModel.updateFloatingBubble(true)
                        FloatingBubbleService.start(bubbleContext)
                    } else {
                        // The stored setting is not changed on this path, so the switch stays off
                        // while only the pending flag records the request.
                        pendingBubbleEnable.value = true
                        val intent = Intent(
                            android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:${bubbleContext.packageName}"),
                        ).apply {
                            // This flag lets startActivity work from a context that is not an
                            // Activity.
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        }
                        bubbleContext.startActivity(intent)
                    }
                } else {
                    settingsViewModel.updateFloatingBubble(false)
                    FloatingBubbleService.stop(bubbleContext)
                }
            },
            colors = SwitchDefaults.colors(
                checkedThumbColor = MaterialTheme.colorScheme.onPrimary,
                checkedTrackColor = MaterialTheme.colorScheme.primary,
            ),
        )
    }
}

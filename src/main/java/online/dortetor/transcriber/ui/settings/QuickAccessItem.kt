package online.dortetor.transcriber.ui.settings

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material.icons.filled.Vibration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import online.dortetor.transcriber.R
import online.dortetor.transcriber.bubble.FloatingBubbleService

/**
 * Composable item for the quick access / floating bubble settings section.
 */
@Composable
internal fun LazyItemScope.QuickAccessItem(settingsViewModel: SettingsViewModel) {
    val floatingBubbleEnabled by settingsViewModel.floatingBubbleEnabled.collectAsState()
    val shakeToRecordEnabled by settingsViewModel.shakeToRecordEnabled.collectAsState()
    val context = LocalContext.current
    // Held with remember only, so a pending enable is lost if this composition is recreated, for
    // example when the activity is recreated.
    var pendingBubbleEnable by remember { mutableStateOf(false) }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Finishes enabling the bubble once the user returns from the overlay permission screen
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && pendingBubbleEnable) {
                if (Settings.canDrawOverlays(context)) {
                    settingsViewModel.updateFloatingBubble(true)
                    FloatingBubbleService.start(context)
                }
                // Cleared whether or not permission was granted, so a later unrelated resume
                // cannot enable the bubble.
                pendingBubbleEnable = false
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removed when the effect leaves or the lifecycle owner changes, so an old observer never
        // fires with a stale context.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    AccordionSection(
        title = stringResource(R.string.quick_access),
        icon = Icons.Default.TouchApp,
        iconColor = Color(0xFF7C6FAF),
        itemCount = if (floatingBubbleEnabled) 2 else 1,
        forceExpanded = true,
        content = {
            SettingsItem(
                title = stringResource(R.string.floating_bubble),
                subtitle = if (floatingBubbleEnabled) stringResource(R.string.floating_bubble_on) else stringResource(R.string.floating_bubble_off),
                icon = Icons.Default.FiberManualRecord,
                trailing = {
                    androidx.compose.material3.Switch(
                        checked = floatingBubbleEnabled,
                        onCheckedChange = { enabled ->
                            if (enabled) {
                                // Overlay permission can be revoked in system settings at any
                                // time, so it is checked on every enable rather than once.
                                if (Settings.canDrawOverlays(context)) {
                                    settingsViewModel.updateFloatingBubble(true)
                                    FloatingBubbleService.start(context)
                                } else {
                                    // Mark the enable as pending before leaving the app. The
                                    // switch stays off until the resume observer confirms the
                                    // grant, so returning without permission changes nothing.
                                    pendingBubbleEnable = true
                                    val intent = Intent(
                                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:${context.packageName}")
                                    )
                                    context.startActivity(intent)
                                }
                            } else {
                                // Disabling needs no permission check: the setting is saved and
                                // the service stopped.
                                settingsViewModel.updateFloatingBubble(false)
                                FloatingBubbleService.stop(context)
                            }
                        },
                        colors = androidx.compose.material3.SwitchDefaults.colors(
                            checkedThumbColor = androidx.compose.material3.MaterialTheme.colorScheme.onPrimary,
                            checkedTrackColor = androidx.compose.material3.MaterialTheme.colorScheme.primary
                        )
                    )
                }
            )
            if (floatingBubbleEnabled) {
                SettingsItem(
                    title = "Shake to Record",
                    subtitle = if (shakeToRecordEnabled) "Shake your device to start recording" else "Disabled",
                    icon = Icons.Default.Vibration,
                    trailing = {
                        androidx.compose.material3.Switch(
                            checked = shakeToRecordEnabled,
                            onCheckedChange = { enabled ->
                                settingsViewModel.updateShakeToRecord(enabled)
                                if (floatingBubbleEnabled) {
                                    // The new shake value is saved first, then start is called on
                                    // the already enabled service so it runs after the change is
                                    // stored.
                                    FloatingBubbleService.start(context)
                                }
                            },
                            colors = androidx.compose.material3.SwitchDefaults.colors(
                                checkedThumbColor = androidx.compose.material3.MaterialTheme.colorScheme.onPrimary,
                                checkedTrackColor = androidx.compose.material3.MaterialTheme.colorScheme.primary
                            )
                        )
                    }
                )
            }
        }
    )
}

/*
 * Builds the quick access settings section: a floating bubble switch and, only while the bubble is
 * on, a shake-to-record switch. Both values are collected from view model flows as Compose state.
 * These state objects are passed to the switch helpers together with a remembered pending flag. A
 * lifecycle observer finishes a deferred bubble enable. On resume, if the flag is set, it checks
 * overlay permission. If permission is granted, it turns the bubble on in the view model and
 * starts FloatingBubbleService.
 */
package online.dortetor.transcriber.ui.settings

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
    val floatingBubbleState = settingsViewModel.floatingBubbleEnabled.collectAsState()
    val floatingBubbleEnabled by floatingBubbleState
    val shakeToRecordState = settingsViewModel.shakeToRecordEnabled.collectAsState()
    val shakeToRecordEnabled by shakeToRecordState
    val context = LocalContext.current
    // The state object itself goes to FloatingBubbleSwitch, so the helper and the resume observer
    // share one flag. remember keeps the flag across recompositions but not across a configuration
    // change.
    val pendingBubbleState = remember { mutableStateOf(false) }
    var pendingBubbleEnable by pendingBubbleState

    val lifecycleOwner = LocalLifecycleOwner.current
    // Finishes enabling the bubble once the user returns from the overlay permission screen
    DisposableEffect(lifecycleOwner) {
        // pendingBubbleEnable is a delegated property, so each event reads the current flag rather
        // than a value captured when the observer was created.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && pendingBubbleEnable) {
                if (Settings.canDrawOverlays(context)) {
                    settingsViewModel.updateFloatingBubble(true)
                    FloatingBubbleService.start(context)
                }
                // The flag is cleared on the first resume even if permission was refused. The
                // bubble then stays off and later resumes do not check again.
                pendingBubbleEnable = false
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer when the item leaves composition, or when the owner changes, stops
        // a stale observer from starting the service.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // itemCount is 2 only while the bubble is on, matching the shake row shown below.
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
                    FloatingBubbleSwitch(context, settingsViewModel, floatingBubbleState, pendingBubbleState)()
                }
            )
            if (floatingBubbleEnabled) {
                // The shake-to-record state is collected every time, but its row is hidden
                // whenever the bubble is off.
                SettingsItem(
                    title = "Shake to Record",
                    subtitle = if (shakeToRecordEnabled) "Shake your device to start recording" else "Disabled",
                    icon = Icons.Default.Vibration,
                    trailing = {
                        ShakeToRecordSwitch(settingsViewModel, floatingBubbleState, context, shakeToRecordState)()
                    }
                )
            }
        }
    )
}

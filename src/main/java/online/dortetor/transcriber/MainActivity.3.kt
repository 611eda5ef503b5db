package online.dortetor.transcriber

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private fun readScreen(state: MutableState<Screen>) = state.value
private fun writeScreen(state: MutableState<Screen>, value: Screen) { state.value = value }

// Switches to the target tab and, when the tab changes, remembers the one left behind.
private fun navigateToBottomTab(
    currentScreenState: MutableState<Screen>,
    activeTabsBackdropState: MutableState<Screen>,
    previousTabScreenState: MutableState<Screen>,
    targetScreen: Screen
) {
    writeScreen(currentScreenState, targetScreen)
    if (targetScreen != readScreen(activeTabsBackdropState)) {
        // The old backdrop is copied into the previous slot before the next write replaces it;
        // reversing these two writes would leave both holding the target. Re-tapping the current
        // tab skips both, so the remembered previous tab stays.
        writeScreen(previousTabScreenState, readScreen(activeTabsBackdropState))
        writeScreen(activeTabsBackdropState, targetScreen)
    }
}

private fun shouldShowBottomNavigation(screen: Screen): Boolean {
    return screen == Screen.NotesList || screen == Screen.Settings
}

@Composable
fun ExitConfirmationDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = onConfirm
            ) {
                Text("Exit")
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss
            ) {
                Text("Stay")
            }
        },
        title = {
            Text("Exit App?")
        },
        text = {
            Text("Do you want to exit DORTETOR?")
        }
    )
}

/**
 * This when is an expression, so it must cover every Screen; a new screen fails to compile until
 * it gets a slug.
 */
fun Screen.analyticsSlug(): String = when (this) {
    Screen.Recording -> "recording"
    Screen.Transcription -> "transcription"
    Screen.NotesList -> "notes_list"
    Screen.NoteDetail -> "note_detail"
    Screen.NoteEdit -> "note_edit"
    Screen.Settings -> "settings"
    Screen.ModelSelection -> "model_selection"
    Screen.PrivacyPolicy -> "privacy_policy"
    Screen.AboutUs -> "about_us"
}

internal fun Context.findActivity(): Activity? {
    var ctx = this
    // Activity is itself a ContextWrapper, so it is checked inside the loop. A chain ending in a
    // base context that is not a wrapper yields null.
    while (ctx is ContextWrapper) {
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    return null
}

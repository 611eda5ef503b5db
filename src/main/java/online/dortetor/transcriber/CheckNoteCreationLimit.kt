package online.dortetor.transcriber

import androidx.compose.runtime.MutableState

import online.dortetor.transcriber.ui.session.SessionChoiceViewModel
import online.dortetor.transcriber.ui.session.SessionMode
import online.dortetor.transcriber.ui.upgrade.PremiumUpgradeManager
import online.dortetor.transcriber.ui.upgrade.UpgradeReason
import online.dortetor.transcriber.viewmodel.AudioRecordingViewModel

/**
 * Check if user can create new note and start recording
 * Shows upgrade dialog if limit reached
 *
 * This function:
 * 1. Verifies note creation limit
 * 2. Sets session mode to NEW_NOTE
 * 3. Navigates to Recording screen
 * 4. Starts recording after 100ms delay
 */
suspend fun checkNoteCreationLimit(
    sessionViewModel: SessionChoiceViewModel,
    viewModel: AudioRecordingViewModel,
    upgradeManager: MutableState<PremiumUpgradeManager?>,
    currentScreen: MutableState<Screen>,
    previousScreen: MutableState<Screen>,
    currentNotesCount: MutableState<Int>,
    upgradeReason: MutableState<UpgradeReason?>,
    showUpgradeDialog: MutableState<Boolean>
) {
    // With no upgrade manager set, creation is allowed and no limit applies.
    val canCreate = upgradeManager.value?.canCreateNote() ?: true

    if (!canCreate) {
        // Limit reached - show upgrade dialog
        currentNotesCount.value = upgradeManager.value?.getCurrentNotesCount() ?: 0
        upgradeReason.value = UpgradeReason.NOTES_LIMIT_REACHED
        showUpgradeDialog.value = true
    } else {
        // Can create note - start recording
        sessionViewModel.setSessionMode(SessionMode.NEW_NOTE)
        // Each view model holds its own session mode, so both are set before navigating.
        viewModel.setSessionMode(SessionMode.NEW_NOTE)
        previousScreen.value = currentScreen.value
        currentScreen.value = Screen.Recording
        // delay is cancellable. If the caller is cancelled during these 100 ms, the screen already
        // shows Recording but recording never starts.
        kotlinx.coroutines.delay(100)
        viewModel.startRecording()
    }
}

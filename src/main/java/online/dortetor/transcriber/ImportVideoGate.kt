package online.dortetor.transcriber

import androidx.compose.runtime.MutableState
import online.dortetor.transcriber.ui.session.SessionChoiceViewModel
import online.dortetor.transcriber.ui.upgrade.PremiumUpgradeManager
import online.dortetor.transcriber.ui.upgrade.UpgradeReason
import online.dortetor.transcriber.viewmodel.AudioRecordingViewModel

/**
 * Starts a video import for a new note if the note limit allows it,
 * otherwise shows the upgrade dialog
 */
suspend fun importVideoGate(
    sessionViewModel: SessionChoiceViewModel,
    viewModel: AudioRecordingViewModel,
    importVideoFile: () -> Unit,
    upgradeManager: MutableState<PremiumUpgradeManager?>,
    currentNotesCount: MutableState<Int>,
    upgradeReason: MutableState<UpgradeReason?>,
    showUpgradeDialog: MutableState<Boolean>
) {
    // Check if user can create note
    if (upgradeManager.value?.canCreateNote() != false) {
        // With no manager the check still passes, so video import proceeds. Both view models
        // receive NEW_NOTE before importVideoFile runs.
        sessionViewModel.setSessionMode(online.dortetor.transcriber.ui.session.SessionMode.NEW_NOTE)
        viewModel.setSessionMode(online.dortetor.transcriber.ui.session.SessionMode.NEW_NOTE)
        importVideoFile()
    } else {
        // Only a present manager returning false leads here; count and reason are set before the
        // dialog flag.
        currentNotesCount.value = upgradeManager.value?.getCurrentNotesCount() ?: 0
        upgradeReason.value = UpgradeReason.NOTES_LIMIT_REACHED
        showUpgradeDialog.value = true
    }
}

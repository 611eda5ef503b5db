package online.dortetor.transcriber

import androidx.compose.runtime.MutableState
import online.dortetor.transcriber.ui.session.SessionChoiceViewModel
import online.dortetor.transcriber.ui.upgrade.PremiumUpgradeManager
import online.dortetor.transcriber.ui.upgrade.UpgradeReason
import online.dortetor.transcriber.viewmodel.AudioRecordingViewModel

/**
 * Starts an image import for a new note if the note limit allows it,
 * otherwise shows the upgrade dialog
 */
suspend fun importImagesGate(
    sessionViewModel: SessionChoiceViewModel,
    viewModel: AudioRecordingViewModel,
    importImageFiles: () -> Unit,
    upgradeManager: MutableState<PremiumUpgradeManager?>,
    currentNotesCount: MutableState<Int>,
    upgradeReason: MutableState<UpgradeReason?>,
    showUpgradeDialog: MutableState<Boolean>
) {
    // Check if user can create note
    if (upgradeManager.value?.canCreateNote() != false) {
        // A null manager counts as allowed here. Session mode is set to NEW_NOTE on both view
        // models before the image picker callback runs.
        sessionViewModel.setSessionMode(online.dortetor.transcriber.ui.session.SessionMode.NEW_NOTE)
        viewModel.setSessionMode(online.dortetor.transcriber.ui.session.SessionMode.NEW_NOTE)
        importImageFiles()
    } else {
        // Entered only when a manager exists and refused; count and reason are filled in before
        // showUpgradeDialog becomes true.
        currentNotesCount.value = upgradeManager.value?.getCurrentNotesCount() ?: 0
        upgradeReason.value = UpgradeReason.NOTES_LIMIT_REACHED
        showUpgradeDialog.value = true
    }
}

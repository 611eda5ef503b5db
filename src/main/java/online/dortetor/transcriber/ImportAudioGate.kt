package online.dortetor.transcriber

import androidx.compose.runtime.MutableState
import online.dortetor.transcriber.ui.session.SessionChoiceViewModel
import online.dortetor.transcriber.ui.upgrade.PremiumUpgradeManager
import online.dortetor.transcriber.ui.upgrade.UpgradeReason
import online.dortetor.transcriber.viewmodel.AudioRecordingViewModel

/**
 * Starts an audio import for a new note if the note limit allows it,
 * otherwise shows the upgrade dialog
 */
suspend fun importAudioGate(
    sessionViewModel: SessionChoiceViewModel,
    viewModel: AudioRecordingViewModel,
    importAudioFile: () -> Unit,
    upgradeManager: MutableState<PremiumUpgradeManager?>,
    currentNotesCount: MutableState<Int>,
    upgradeReason: MutableState<UpgradeReason?>,
    showUpgradeDialog: MutableState<Boolean>
) {
    // Check if user can create note
    if (upgradeManager.value?.canCreateNote() != false) {
        // A null manager makes this check pass, so imports are allowed until one is set. Both view
        // models are switched to NEW_NOTE before the import starts.
        sessionViewModel.setSessionMode(online.dortetor.transcriber.ui.session.SessionMode.NEW_NOTE)
        viewModel.setSessionMode(online.dortetor.transcriber.ui.session.SessionMode.NEW_NOTE)
        importAudioFile()
    } else {
        // Reached only when a manager exists and refused; the count is stored before the dialog
        // flag is raised.
        currentNotesCount.value = upgradeManager.value?.getCurrentNotesCount() ?: 0
        upgradeReason.value = UpgradeReason.NOTES_LIMIT_REACHED
        showUpgradeDialog.value = true
    }
}

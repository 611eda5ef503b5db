package online.dortetor.transcriber

import androidx.compose.runtime.MutableState

import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.ui.upgrade.PremiumUpgradeManager
import online.dortetor.transcriber.ui.upgrade.UpgradeReason

/**
 * Create new note or show upgrade dialog if limit reached
 *
 * This function:
 * 1. Checks if user can create a new note
 * 2. If allowed: Creates empty note and navigates to NoteEdit
 * 3. If limit reached: Shows upgrade dialog
 */
suspend fun createNoteOrShowLimit(
    upgradeManager: MutableState<PremiumUpgradeManager?>,
    selectedNoteForDetail: MutableState<Note?>,
    currentScreen: MutableState<Screen>,
    previousScreen: MutableState<Screen>,
    currentNotesCount: MutableState<Int>,
    upgradeReason: MutableState<UpgradeReason?>,
    showUpgradeDialog: MutableState<Boolean>
) {
    // With no upgrade manager set, creation is allowed.
    val canCreate = upgradeManager.value?.canCreateNote() ?: true

    if (canCreate) {
        // Allowed (or no upgrade manager) - create new note
        val emptyNote = Note(
            transcribedText = "",
            color = "#FFFFFF"
        )
        // The empty note is only held in state for NoteEdit. Nothing here stores it.
        selectedNoteForDetail.value = emptyNote
        previousScreen.value = currentScreen.value
        currentScreen.value = Screen.NoteEdit
    } else {
        // Limit reached - show upgrade dialog
        currentNotesCount.value = upgradeManager.value?.getCurrentNotesCount() ?: 0
        // The count above reads 0 only if the manager was cleared after the check. Count and
        // reason are set before the flag that shows the dialog.
        upgradeReason.value = UpgradeReason.NOTES_LIMIT_REACHED
        showUpgradeDialog.value = true
    }
}

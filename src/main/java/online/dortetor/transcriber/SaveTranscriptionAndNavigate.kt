package online.dortetor.transcriber

import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.launch

import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.data.repository.NoteRepository
import online.dortetor.transcriber.transcription.EnhancedTranscriptionData
import online.dortetor.transcriber.ui.session.SessionMode
import online.dortetor.transcriber.ui.upgrade.UpgradeReason
import online.dortetor.transcriber.viewmodel.AudioRecordingViewModel

/**
 * 💾 Save transcription and navigate to appropriate screen
 *
 * This function handles the complete flow of:
 * 1. Saving the transcription result
 * 2. Showing success toast with appropriate message
 * 3. Navigating to the correct screen based on session mode
 *
 * Navigation logic:
 * - NEW_NOTE mode: Navigate to NotesList
 * - APPEND_TO_EXISTING mode: Navigate to NoteDetail with updated note
 *
 * @param viewModel AudioRecordingViewModel for saving
 * @param updatedData Final transcription data to save
 * @param context Android context for Toast
 * @param scope Coroutine scope for async operations
 * @param sessionMode Current session mode (NEW_NOTE or APPEND_TO_EXISTING)
 * @param upgradeReason Upgrade reason state (not used by this flow)
 * @param showUpgradeDialog Upgrade dialog state (not used by this flow)
 * @param currentScreen Current screen state
 * @param previousScreen Previous screen state
 * @param selectedNoteForDetail Selected note for detail view
 * @param noteRepository Note repository for reloading notes
 */
suspend fun saveTranscriptionAndNavigate(
    viewModel: AudioRecordingViewModel,
    updatedData: EnhancedTranscriptionData,
    context: android.content.Context,
    scope: kotlinx.coroutines.CoroutineScope,
    sessionMode: State<SessionMode>,
    upgradeReason: MutableState<UpgradeReason?>,
    showUpgradeDialog: MutableState<Boolean>,
    currentScreen: MutableState<Screen>,
    previousScreen: MutableState<Screen>,
    selectedNoteForDetail: MutableState<Note?>,
    noteRepository: MutableState<NoteRepository?>
) {
    val result = viewModel.saveTranscriptionResult(updatedData, null)

    if (result.isSuccess) {
        // Determine toast message based on session mode
        val toastMessage = when (sessionMode.value) {
            // This when is an expression, so a new SessionMode value will not compile here until
            // it has a message.
            SessionMode.NEW_NOTE -> "Note saved successfully!"
            SessionMode.APPEND_TO_EXISTING -> "Content appended to existing note!"
        }

        // Toast needs a thread with a Looper, so this suspend function must be resumed on the main
        // thread.
        Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show()

        // Navigate based on session mode
        // NEW_NOTE → Navigate to NotesList
        // APPEND_TO_EXISTING → Navigate back to NoteDetail with updated note
        previousScreen.value = currentScreen.value

        when (sessionMode.value) {
            SessionMode.NEW_NOTE -> {
                // New note created - navigate to NotesList
                currentScreen.value = Screen.NotesList
            }
            SessionMode.APPEND_TO_EXISTING -> {
                // Append to existing note - navigate back to NoteDetail
                currentScreen.value = Screen.NoteDetail

                // Reload note data to show appended content
                scope.launch {
                    // Runs without being awaited, so NoteDetail first shows the note as it was
                    // before the append, and this function may return before the refresh lands.
                    // Nothing is reloaded when no note is selected or no repository is set.
                    selectedNoteForDetail.value?.id?.let { noteId ->
                        noteRepository.value?.let { repo ->
                            val updatedNote = repo.getNoteById(noteId)
                            // A missing note leaves the previous value in place instead of
                            // clearing it to null.
                            if (updatedNote != null) {
                                selectedNoteForDetail.value = updatedNote
                            }
                        }
                    }
                }
            }
        }
    } else {
        // Every failed result ends here with the same message, and neither screen state is
        // changed.
        Toast.makeText(context, "Failed to save note", Toast.LENGTH_SHORT).show()
    }
}

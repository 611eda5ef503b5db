/*
 * Counts a successful transcription, then opens the automatic rating dialog after a pause if the
 * manager allows it.
 */
package online.dortetor.transcriber

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import online.dortetor.transcriber.ui.rating.RatingPromptManager

internal suspend fun showRatingPrompt(
    manager: RatingPromptManager,
    isManualRatingState: MutableState<Boolean>,
    showRatingDialogState: MutableState<Boolean>
) {
    manager.recordSuccessfulTranscription()
    if (!manager.shouldShowPrompt()) return
    // If the coroutine is cancelled during this pause, the dialog is not opened and
    // recordPromptShown is not called.
    delay(2000)
    isManualRatingState.value = false
    showRatingDialogState.value = true
    manager.recordPromptShown()
}

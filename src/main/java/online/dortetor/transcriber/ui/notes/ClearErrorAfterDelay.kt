/*
 * Suspends for 3000 ms, then clears the view model's error; if the coroutine is cancelled during
 * the wait, the error is not cleared.
 */
package online.dortetor.transcriber.ui.notes

import kotlinx.coroutines.delay
import online.dortetor.transcriber.viewmodel.NotesViewModel

/**
 * Clear error after a delay.
 */
internal suspend fun clearErrorAfterDelay(viewModel: NotesViewModel) {
    delay(3000)
    viewModel.clearError()
}

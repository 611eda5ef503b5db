/*
 * Suspends for 3000 ms, then clears the view model's message; if the coroutine is cancelled during
 * the delay, the message stays.
 */
package online.dortetor.transcriber.ui.notes

import kotlinx.coroutines.delay
import online.dortetor.transcriber.viewmodel.NotesViewModel

/**
 * Clear message after a delay.
 */
internal suspend fun clearMessageAfterDelay(viewModel: NotesViewModel) {
    delay(3000)
    viewModel.clearMessage()
}

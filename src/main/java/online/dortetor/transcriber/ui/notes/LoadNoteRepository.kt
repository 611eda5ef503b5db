/*
 * Gets a NoteRepository from getInstance for the context and writes it into the Compose state, so
 * readers of that state recompose.
 */
package online.dortetor.transcriber.ui.notes

import android.content.Context
import androidx.compose.runtime.MutableState
import online.dortetor.transcriber.data.repository.NoteRepository

private suspend fun loadNoteRepository(
    context: Context,
    repositoryState: MutableState<NoteRepository?>,
) {
    repositoryState.value = NoteRepository.getInstance(context)
}

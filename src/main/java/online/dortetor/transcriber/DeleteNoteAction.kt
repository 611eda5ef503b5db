/*
 * Deletes a note through the shared repository, shows a toast for the outcome and, on success,
 * returns to the notes list and clears the detail selection.
 */
package online.dortetor.transcriber

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.data.repository.NoteRepository

/**
 * Delete note action
 */
suspend fun deleteNoteAction(
    noteRepository: MutableState<NoteRepository?>,
    noteToDelete: Note,
    context: Context,
    currentScreen: MutableState<Screen>,
    previousScreen: MutableState<Screen>,
    selectedNoteForDetail: MutableState<Note?>
) {
    // If no repository is set yet, nothing is deleted and no toast appears.
    val repository = noteRepository.value ?: return
    val result = repository.deleteNote(noteToDelete)
    if (result.isSuccess) {
        Toast.makeText(context, "Note deleted", Toast.LENGTH_SHORT).show()
        // Return to list after deletion
        previousScreen.value = currentScreen.value
        // The screen being left was saved as previousScreen just above, before this overwrite.
        currentScreen.value = Screen.NotesList
        selectedNoteForDetail.value = null
    } else {
        Toast.makeText(context, "Failed to delete note", Toast.LENGTH_SHORT).show()
    }
}

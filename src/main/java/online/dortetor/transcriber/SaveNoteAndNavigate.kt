/*
 * Saves an edited note and switches the shared screen state to the note detail view. A lookup by
 * id chooses between updating and inserting, and both paths apply the edited text, colour and a
 * new timestamp. On success it records history, replaces tags and sets the selected note. Once a
 * repository exists, each outcome, including a failed Result or a thrown exception, ends with a
 * toast and a move to NoteDetail.
 */
package online.dortetor.transcriber

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import online.dortetor.transcriber.data.database.SimpleVoxaNotesDatabase
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.data.entity.NoteColor
import online.dortetor.transcriber.data.entity.Tag
import online.dortetor.transcriber.data.repository.NoteRepository
import online.dortetor.transcriber.history.NoteHistoryService
import online.dortetor.transcriber.viewmodel.TagManagementViewModel

/**
 * Save note and navigate to detail
 */
internal suspend fun saveNoteAndNavigate(
    context: Context,
    noteRepository: MutableState<NoteRepository?>,
    note: Note,
    editedText: String,
    selectedColor: NoteColor,
    selectedTags: List<Tag>,
    tagManagementViewModel: TagManagementViewModel,
    selectedNoteForDetail: MutableState<Note?>,
    previousScreen: MutableState<Screen>,
    currentScreen: MutableState<Screen>
) {
    try {
        // Without a repository the function returns before any toast or navigation, so the current
        // screen stays as it is.
        val repository = noteRepository.value ?: return
        
        // The stored copy decides the branch, and its text, not the caller's, becomes the previous
        // value recorded in edit history.
        val existingNote = repository.getNoteById(note.id)
        if (existingNote != null) {
            // Update existing note
            val updatedNote = note.copy(
                transcribedText = editedText,
                color = selectedColor.hexValue,
                updatedAt = System.currentTimeMillis()
            )
            
            val result = repository.updateNote(updatedNote)
            // Both fold branches navigate to NoteDetail. previousScreen is assigned before
            // currentScreen so it keeps the screen the save started from, and on failure
            // selectedNoteForDetail keeps its old value.
            result.fold(
                onSuccess = {
                    NoteHistoryService(SimpleVoxaNotesDatabase.getDatabase(context).noteHistoryDao())
                        .trackNoteEdit(note.id, existingNote.transcribedText, editedText)
                    tagManagementViewModel.updateNoteTags(note.id, selectedTags)
                    selectedNoteForDetail.value = updatedNote
                    Toast.makeText(context, "Note updated", Toast.LENGTH_SHORT).show()
                    previousScreen.value = currentScreen.value
                    currentScreen.value = Screen.NoteDetail
                },
                onFailure = {
                    Toast.makeText(context, "Failed to update note", Toast.LENGTH_SHORT).show()
                    previousScreen.value = currentScreen.value
                    currentScreen.value = Screen.NoteDetail
                }
            )
        } else {
            // Save new note
            val updatedNote = note.copy(
                transcribedText = editedText,
                color = selectedColor.hexValue,
                updatedAt = System.currentTimeMillis()
            )
            
            // History and tags use updatedNote.id, the id carried in from the caller's note.
            val result = repository.saveNote(updatedNote)
            result.fold(
                onSuccess = {
                    NoteHistoryService(SimpleVoxaNotesDatabase.getDatabase(context).noteHistoryDao()).trackNoteCreation(updatedNote)
                    tagManagementViewModel.updateNoteTags(updatedNote.id, selectedTags)
                    selectedNoteForDetail.value = updatedNote
                    Toast.makeText(context, "Note saved", Toast.LENGTH_SHORT).show()
                    previousScreen.value = currentScreen.value
                    currentScreen.value = Screen.NoteDetail
                },
                onFailure = {
                    Toast.makeText(context, "Failed to save note", Toast.LENGTH_SHORT).show()
                    previousScreen.value = currentScreen.value
                    currentScreen.value = Screen.NoteDetail
                }
            )
        }
    } catch (e: Exception) {
        // This is reached when the lookup, the save or a success step throws. It shows the
        // exception message in a long toast and still navigates.
        Toast.makeText(context, "Error updating note: ${e.message}", Toast.LENGTH_LONG).show()
        previousScreen.value = currentScreen.value
        currentScreen.value = Screen.NoteDetail
    }
}

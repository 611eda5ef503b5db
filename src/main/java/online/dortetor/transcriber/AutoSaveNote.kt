/*
 * Writes the edited text, chosen colour and a fresh timestamp to a note through the repository
 * without touching navigation. Only when that update succeeds does it record history, replace the
 * note's tags and publish the updated note to the shared detail state. Exceptions are logged, not
 * rethrown.
 */
package online.dortetor.transcriber

import android.content.Context
import androidx.compose.runtime.MutableState
import online.dortetor.transcriber.data.database.SimpleVoxaNotesDatabase
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.data.entity.NoteColor
import online.dortetor.transcriber.data.entity.Tag
import online.dortetor.transcriber.data.repository.NoteRepository
import online.dortetor.transcriber.history.NoteHistoryService
import online.dortetor.transcriber.viewmodel.TagManagementViewModel
import timber.log.Timber

/**
 * Auto-save note in background without navigation
 */
internal suspend fun autoSaveNote(
    note: Note,
    noteRepository: MutableState<NoteRepository?>,
    editedText: String,
    selectedColor: NoteColor,
    selectedTags: List<Tag>,
    tagManagementViewModel: TagManagementViewModel,
    selectedNoteForDetail: MutableState<Note?>,
    context: Context
) {
    try {
        // With no repository available yet, the call returns quietly and nothing is saved.
        val repository = noteRepository.value ?: return
        
        val updatedNote = note.copy(
            transcribedText = editedText,
            color = selectedColor.hexValue,
            updatedAt = System.currentTimeMillis()
        )
        
        // Only ever updates; a note not yet stored is never inserted.
        val result = repository.updateNote(updatedNote)
        // A failed Result is ignored, so history, tags and the detail state stay unchanged.
        result.onSuccess {
            // The old text given to history comes from the caller's copy of the note, not from a
            // fresh database read.
            NoteHistoryService(SimpleVoxaNotesDatabase.getDatabase(context).noteHistoryDao())
                .trackNoteEdit(note.id, note.transcribedText, editedText)
            tagManagementViewModel.updateNoteTags(note.id, selectedTags)
            selectedNoteForDetail.value = updatedNote
        }
    } catch (e: Exception) {
        Timber.e(e, "Auto-save failed for note ${note.id}")
    }
}

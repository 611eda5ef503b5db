package online.dortetor.transcriber.ui.notes

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.viewmodel.NotesViewModel

/**
 * Builds the callback used to delete a note.
 *
 * @param scope Coroutine scope used for asynchronous deletion.
 * @param viewModel Source of note mutation operations.
 * @param note Source note associated with the action.
 */
internal class DeleteNoteAction(
    private val scope: CoroutineScope,
    private val viewModel: NotesViewModel,
    private val note: Note
) : () -> Unit {
     /**
      * Deletes the note.
      *
      * **Steps:** Launch a scoped coroutine -> Delete the note through the view model.
      */
     override operator fun invoke() {
         // Returns immediately; the delete runs later in scope, so cancelling that scope before it
         // finishes can leave the note undeleted.
         scope.launch {
             viewModel.deleteNote(note)
         }
     }
 }

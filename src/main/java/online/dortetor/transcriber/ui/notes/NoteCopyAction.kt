package online.dortetor.transcriber.ui.notes

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import online.dortetor.transcriber.clipboard.ClipboardService
import online.dortetor.transcriber.data.entity.Note

/**
 * Note copy action
 */
class NoteCopyAction(
    private val coroutineScope: CoroutineScope,
    private val clipboardService: ClipboardService,
    private val note: Note
) {
    /**
     * Returns at once; the copy runs in coroutineScope with both texts, enhancedText possibly null.
     */
    operator fun invoke() {
        coroutineScope.launch {
            clipboardService.copyNoteContent(
                transcribedText = note.transcribedText,
                enhancedText = note.enhancedText
            )
        }
    }
}

/*
 * Passes the selected text state's current value to the clipboard service under a fixed label,
 * with no confirmation.
 */
package online.dortetor.transcriber.ui.notes

import androidx.compose.runtime.MutableState
import online.dortetor.transcriber.clipboard.ClipboardService

suspend fun copyReadingOptimizedText(
    clipboardService: ClipboardService,
    selectedText: MutableState<String>
) {
    val textToCopy = selectedText.value
    clipboardService.copyText(textToCopy, "VoxaNotes Text")
}

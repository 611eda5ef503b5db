/*
 * Copies one fixed selected string to the clipboard through `ClipboardService` when invoked,
 * always using the same label.
 */
package online.dortetor.transcriber.ui.components

import online.dortetor.transcriber.clipboard.ClipboardService

class SelectionCopyAction(
    private val service: ClipboardService,
    private val selectedText: String
) {
    suspend operator fun invoke() {
        service.copyText(selectedText, "VoxaNotes Selection")
    }
}

/*
 * Copies a text fixed at construction to the clipboard through the given service, under a constant
 * clip label.
 */
package online.dortetor.transcriber.ui.transcription

import online.dortetor.transcriber.clipboard.ClipboardService

/**
 * Action to copy text to clipboard.
 */
class CopyEnhancedTextAction(private val clipboardService: ClipboardService, private val textToCopy: String) {
    
    /**
     * This suspends, so it must be called from a coroutine.
     */
    suspend fun copy() {
        clipboardService.copyText(textToCopy, label = "VoxaNotes Enhanced Text")
    }
}

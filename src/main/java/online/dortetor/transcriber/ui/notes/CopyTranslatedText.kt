/*
 * Copies the translated text through the clipboard service, then shows a confirmation snackbar.
 */
package online.dortetor.transcriber.ui.notes

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import online.dortetor.transcriber.clipboard.ClipboardService

suspend fun copyTranslatedText(
    clipboardService: ClipboardService,
    snackbarHostState: SnackbarHostState,
    translatedText: MutableState<String>
) {
    clipboardService.copyText(translatedText.value, "Translated Text")
    // Suspends the caller until the snackbar is dismissed or times out.
    snackbarHostState.showSnackbar("Translation copied to clipboard")
}

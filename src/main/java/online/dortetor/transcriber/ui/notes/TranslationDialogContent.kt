/*
 * Renders the action row of a translation dialog: a Translate button and, after a translation has
 * text, a Copy button. Translate launches a coroutine on the given scope that sends the current
 * tab's text to the ML Kit service and writes the outcome into caller-owned MutableState holders,
 * which drive recomposition. Those holders are translatedText, translationError and isTranslating.
 * A target language must already be stored in selectedTargetLanguage, for example by
 * LanguageSelectAction, because an empty code disables Translate.
 */
package online.dortetor.transcriber.ui.notes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import online.dortetor.transcriber.clipboard.ClipboardService
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.mlkit.MLKitResult
import online.dortetor.transcriber.mlkit.MLKitTextEnhancementService

internal class TranslationDialogContent(
    private val coroutineScope: CoroutineScope,
    private val clipboardService: ClipboardService,
    private val snackbarHostState: SnackbarHostState,
    private val currentTabContent: String,
    private val note: Note,
    private val mlkitService: MLKitTextEnhancementService,
    private val translatedText: MutableState<String>,
    private val selectedTargetLanguage: MutableState<String>,
    private val isTranslating: MutableState<Boolean>,
    private val translationError: MutableState<String?>
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Copy appears only once a successful translation has stored non-empty text, so an
            // empty success result keeps it hidden.
            if (translatedText.value.isNotEmpty()) {
                TextButton(
                    onClick = { copyTranslatedText(clipboardService, snackbarHostState, translatedText) },
                    content = { Text("Copy") }
                )
            }
            Button(
                onClick = {
                    if (selectedTargetLanguage.value.isNotEmpty()) {
                        coroutineScope.launch {
                            // Raising the flag first disables the button while the request runs,
                            // which blocks overlapping translations.
                            isTranslating.value = true
                            // Clears any earlier message so a retry does not show a stale error.
                            translationError.value = null
                            try {
                                // Falls back to the note's language when none was detected
                                val sourceLang = note.detectedLanguage ?: note.language
                                // Only the text of the current tab is translated, not the whole
                                // note.
                                val result = mlkitService.translateText(currentTabContent, sourceLang, selectedTargetLanguage.value)
                                when (result) {
                                    is MLKitResult.Success -> {
                                        translatedText.value = result.data
                                        translationError.value = null
                                    }
                                    is MLKitResult.Error -> {
                                        // On failure translatedText keeps its earlier value, so a
                                        // previous translation stays visible and copyable beside
                                        // the new error.
                                        translationError.value = result.message
                                    }
                                }
                            } finally {
                                // The flag is reset in finally, so a throwing translateText still
                                // stops the spinner and re-enables the button.
                                isTranslating.value = false
                            }
                        }
                    }
                },
                enabled = selectedTargetLanguage.value.isNotEmpty() && !isTranslating.value
            ) {
                // The spinner takes the label's place while translating and uses onPrimary to
                // match the button's content color.
                if (isTranslating.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = MaterialTheme.colorScheme.onPrimary,
                        strokeWidth = 2.dp
                    )
                } else {
                    Text("Translate")
                }
            }
        }
    }

    /**
     * The parameters shadow the same-named fields. translatedText is read when the coroutine runs,
     * so the latest text is copied, and showSnackbar suspends until the snackbar is dismissed or
     * times out.
     */
    private fun copyTranslatedText(clipboardService: ClipboardService, snackbarHostState: SnackbarHostState, translatedText: MutableState<String>) {
        coroutineScope.launch {
            clipboardService.copyText(translatedText.value)
            snackbarHostState.showSnackbar("Translation copied to clipboard")
        }
    }
}

/*
 * Opens a translation dialog with its own translation service and local state, all of which are
 * discarded when it closes. Available languages load once per service, and a language row sets
 * selectedTargetLanguage. TranslationDialogContent is built with the same state holders, invoked
 * at once as the confirm row, and handles Copy and Translate against currentTabContent. The body
 * shows whichever of the error and the translated text are set. The service is released when the
 * dialog leaves composition.
 */
package online.dortetor.transcriber.ui.notes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import online.dortetor.transcriber.R
import online.dortetor.transcriber.clipboard.ClipboardService
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.mlkit.MLKitResult
import online.dortetor.transcriber.mlkit.MLKitTextEnhancementService

/**
 * Translation of a note's text: the target languages the translator offers, the translation or
 * its error, and Copy / Translate (TranslationDialogContent) as the confirm row.
 */
@Composable
internal fun TranslationDialog(
    note: Note,
    currentTabContent: String,
    clipboardService: ClipboardService,
    snackbarHostState: SnackbarHostState,
    coroutineScope: CoroutineScope,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // One service per context; the DisposableEffect below releases this same instance.
    val mlkitService = remember(context) { MLKitTextEnhancementService(context) }
    // These states start empty on each opening, because the dialog is composed only while its flag
    // is set.
    val languages = remember { mutableStateOf<List<String>>(emptyList()) }
    val translatedText = remember { mutableStateOf("") }
    val selectedTargetLanguage = remember { mutableStateOf("") }
    val isTranslating = remember { mutableStateOf(false) }
    val translationError = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(mlkitService) {
        // Only success is handled: if loading fails, the list stays empty and no language rows
        // appear.
        mlkitService.getAvailableLanguages().onSuccess { languages.value = it }
    }
    // Release runs when the dialog leaves composition or when the service instance changes.
    DisposableEffect(mlkitService) { onDispose { mlkitService.release() } }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Translate note") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Capped at 240dp so a long language list scrolls inside the dialog and leaves
                // room below for the error and the translation.
                LazyColumn(modifier = Modifier.heightIn(max = 240.dp)) {
                    // Rebuilt on each pass of the list content from the current languages and the
                    // shared selection state.
                    val languageItem = TranslationLanguageItem(languages.value, selectedTargetLanguage)
                    // Rows have no keys, so they are identified by position.
                    items(languages.value.size) { index -> with(languageItem) { invoke(index) } }
                }
                // Error and translation are independent: if both are set, both show, with the
                // error first.
                translationError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                if (translatedText.value.isNotEmpty()) {
                    Text(translatedText.value, style = MaterialTheme.typography.bodyMedium)
                }
            }
        },
        confirmButton = {
            TranslationDialogContent(
                coroutineScope, clipboardService, snackbarHostState, currentTabContent, note, mlkitService,
                translatedText, selectedTargetLanguage, isTranslating, translationError
            )()
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) } }
    )
}

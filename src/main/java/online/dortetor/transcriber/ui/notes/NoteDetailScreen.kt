/*
 * Shows one note in a Scaffold and wires its actions to shared helpers built here. One clipboard
 * service, one share history manager and one share helper serve the top bar, the quick share bar,
 * the Copy for AI chips, the body and the dialogs. The body comes from NoteDetailScreenBody, which
 * is called with the Scaffold padding and given the highlight range held here. Share, translate
 * and delete each open a dialog through its own boolean state; these dialogs are drawn after the
 * Scaffold so they sit on top. Edit and recording go straight to the caller's callbacks, and the
 * recording action always carries a null second argument.
 */
package online.dortetor.transcriber.ui.notes

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import online.dortetor.transcriber.R
import online.dortetor.transcriber.clipboard.rememberClipboardService
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.data.entity.preferredText
import online.dortetor.transcriber.envelope.EnvelopeRepository
import online.dortetor.transcriber.sharing.ShareHelper
import online.dortetor.transcriber.sharing.ShareHistoryManager
import online.dortetor.transcriber.ui.components.CopyForAiChips
import online.dortetor.transcriber.ui.components.FloatingRecordingButton
import online.dortetor.transcriber.ui.components.OptimizedShareDialog
import online.dortetor.transcriber.ui.components.RecordingAction
import online.dortetor.transcriber.ui.components.RecordingContext
import online.dortetor.transcriber.ui.components.SmartQuickShareBar
import online.dortetor.transcriber.ui.settings.SettingsPreferencesManager

/**
 * One note: its audio, its full text with colour segments and its metadata, with copy, share,
 * translate, edit and delete in the top bar, the quick share bar and Copy for AI chips below, and
 * the recording button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NoteDetailScreen(
    note: Note,
    onBackClick: () -> Unit,
    onDeleteNote: (Note) -> Unit,
    onEditNote: (Note) -> Unit,
    onFabClick: (RecordingAction, String?) -> Unit = { _, _ -> },
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Remembered so the host and its snackbars persist across recompositions. The clipboard
    // service is given this host and the composition's scope.
    val snackbarHostState = remember { SnackbarHostState() }
    val coroutineScope = rememberCoroutineScope()
    val clipboardService = rememberClipboardService(snackbarHostState, coroutineScope)
    // Keyed on context. The share helper gets this same history manager, and both are passed to
    // the quick share bar.
    val shareHistoryManager = remember(context) { ShareHistoryManager(context) }
    val shareHelper = remember(context) { ShareHelper(context, shareHistoryManager) }
    // The generated title (top bar, quick share bar and share dialog), worked out once per note
    val title = remember(note) { note.toEnhancedMetadata().title }
    val showShareDialog = remember { mutableStateOf(false) }
    // The envelopes switched on in Settings > AI Handoff, default first
    val envelopes = remember(context) { EnvelopeRepository(SettingsPreferencesManager(context)).enabledEnvelopesFlow }
        .collectAsState(initial = emptyList()).value
    // Range of the spoken word to highlight, starting as null. It is held here and handed to the
    // body as a mutable state.
    val currentHighlightRange = remember { mutableStateOf<IntRange?>(null) }
    val showDeleteDialog = remember { mutableStateOf(false) }
    val showTranslationDialog = remember { mutableStateOf(false) }
    // Rebuilt when the note or the clipboard service changes, so the top bar copy button acts on
    // the note on screen. It is invoked as a function.
    val copyAction = remember(note, clipboardService) { NoteCopyAction(coroutineScope, clipboardService, note) }
    // Not remembered: a new body object is made on each recomposition with the current note and
    // state holders, then invoked with the Scaffold's padding.
    val body = NoteDetailScreenBody(note, snackbarHostState, coroutineScope, clipboardService, shareHelper, currentHighlightRange)

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = title,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.titleMedium
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                    }
                },
                actions = {
                    IconButton(onClick = { copyAction() }) {
                        Icon(Icons.Default.ContentCopy, contentDescription = stringResource(R.string.copy_text))
                    }
                    IconButton(onClick = { showShareDialog.value = true }) {
                        Icon(Icons.Default.Share, contentDescription = stringResource(R.string.share_note))
                    }
                    IconButton(onClick = { showTranslationDialog.value = true }) {
                        Icon(Icons.Default.Translate, contentDescription = "Translate")
                    }
                    IconButton(onClick = { onEditNote(note) }) {
                        Icon(Icons.Default.Edit, contentDescription = stringResource(R.string.edit_note))
                    }
                    IconButton(onClick = { showDeleteDialog.value = true }) {
                        Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.delete_note))
                    }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        bottomBar = {
            Column {
                // The bar and the full share dialog receive the same preferredText and title. Its
                // more-options entry opens that dialog, just as the top bar share button does.
                SmartQuickShareBar(
                    content = note.preferredText(),
                    title = title,
                    shareHelper = shareHelper,
                    shareHistoryManager = shareHistoryManager,
                    onShowMoreOptions = { showShareDialog.value = true }
                )
                // envelopes is an empty list until the settings flow first emits, so the chips
                // start out empty.
                CopyForAiChips(note, envelopes, clipboardService, Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
            }
        },
        floatingActionButton = {
            FloatingRecordingButton(
                context = RecordingContext.NOTE_DETAIL,
                onRecordingClick = { action -> onFabClick(action, null) }
            )
        }
    ) { paddingValues ->
        body(paddingValues)
    }

    // The dialog receives preferredText as its source whatever the body shows. Dismissing clears
    // the flag, which removes the dialog together with its local state.
    if (showTranslationDialog.value) {
        TranslationDialog(
            note = note,
            currentTabContent = note.preferredText(),
            clipboardService = clipboardService,
            snackbarHostState = snackbarHostState,
            coroutineScope = coroutineScope,
            onDismiss = { showTranslationDialog.value = false }
        )
    }

    if (showShareDialog.value) {
        OptimizedShareDialog(
            content = note.preferredText(),
            title = title,
            shareHelper = shareHelper,
            onDismiss = { showShareDialog.value = false }
        )
    }

    // Confirm hides the dialog first and then passes the note on screen to onDeleteNote; dismiss
    // and cancel only hide it.
    if (showDeleteDialog.value) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog.value = false },
            title = { Text(stringResource(R.string.delete_note_title)) },
            text = { Text(stringResource(R.string.delete_note_message)) },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteDialog.value = false
                    onDeleteNote(note)
                }) { Text(stringResource(R.string.delete)) }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog.value = false }) { Text(stringResource(R.string.cancel)) }
            }
        )
    }
}

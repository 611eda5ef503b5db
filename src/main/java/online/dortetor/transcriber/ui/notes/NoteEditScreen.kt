package online.dortetor.transcriber.ui.notes

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import kotlinx.coroutines.delay
import online.dortetor.transcriber.analytics.AnalyticsManager
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.data.entity.NoteColor
import online.dortetor.transcriber.data.entity.Tag
import online.dortetor.transcriber.ui.components.FloatingRecordingButton
import online.dortetor.transcriber.ui.components.RecordingAction
import online.dortetor.transcriber.ui.components.RecordingContext
import online.dortetor.transcriber.ui.gesture.GestureUtils

/**
 * A composable screen for editing a note's content and color.
 *
 * Provides auto-save, unsaved-changes detection, and back navigation handling.
 *
 * @param note The note being edited.
 * @param tags Current tags applied to the note.
 * @param allTags Additional tag list.
 * @param recentTags Additional tag list.
 * @param suggestedTags Additional tag list.
 * @param selectedColor Current note color.
 * @param onBackClick Callback when the user navigates back.
 * @param onSaveClick Callback when the user explicitly saves.
 * @param onAutoSave Optional callback triggered 5 seconds after a change when auto-save is enabled.
 * @param onColorChange Callback when the note color changes.
 * @param onTextChange Text callback.
 * @param onTagAdded Tag callback.
 * @param onTagRemoved Tag callback.
 * @param onTagClicked Tag callback.
 * @param onRecordingAction Callback for recording button actions.
 * @param analyticsManager Optional analytics manager for gesture tracking.
 * @param deviceInfo Optional device info for gesture analytics.
 * @param modifier Optional modifier for the screen.
 */
@Composable
fun NoteEditScreen(
    note: Note,
    tags: List<Tag> = emptyList(),
    allTags: List<Tag> = emptyList(),
    recentTags: List<Tag> = emptyList(),
    suggestedTags: List<Tag> = emptyList(),
    selectedColor: NoteColor = NoteColor.fromHex(note.color),
    onBackClick: () -> Unit,
    onSaveClick: (String, List<Tag>, NoteColor) -> Unit,
    onAutoSave: ((String, List<Tag>, NoteColor) -> Unit)? = null,
    onColorChange: (NoteColor) -> Unit = {},
    onTextChange: (String) -> Unit = {},
    onTagAdded: (Tag) -> Unit = {},
    onTagRemoved: (Tag) -> Unit = {},
    onTagClicked: (Tag) -> Unit = {},
    onRecordingAction: (RecordingAction, String?) -> Unit = { _, _ -> },
    analyticsManager: AnalyticsManager? = null,
    deviceInfo: String? = null,
    modifier: Modifier = Modifier
) {
    // Text state
    var editedText by remember { 
        // Keyed on nothing, so this initial text is kept across recompositions even if a different
        // note is passed in later.
        mutableStateOf(
            note.enhancedText?.takeIf { it.isNotBlank() } ?: note.transcribedText
        ) 
    }
    
    // UI state
    val scrollState = rememberScrollState()
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    
    // Track if there are unsaved changes
    var hasUnsavedChanges by remember { mutableStateOf(false) }
    
    // State for showing the unsaved changes dialog
    var showUnsavedChangesDialog by remember { mutableStateOf(false) }
    
    // Auto-save state - disabled by default
    var autoSaveEnabled by remember { mutableStateOf(false) }
    
    // Track text changes but don't trigger auto-save immediately
    LaunchedEffect(editedText, selectedColor) {
        // The baseline must be computed exactly as the initial text is (enhanced text unless
        // blank, else transcribed), or an untouched note would count as changed and trigger the
        // dialog. This runs in an effect, so the flag is set one frame after an edit.
        hasUnsavedChanges = editedText != (note.enhancedText?.takeIf { it.isNotBlank() } ?: note.transcribedText) ||
                selectedColor != NoteColor.fromHex(note.color)
    }
    
    // Auto-save effect that triggers 5 seconds after a change
    LaunchedEffect(editedText, selectedColor, autoSaveEnabled) {
        // Each change to text, color or the toggle cancels this effect and restarts it, so the
        // delay works as a debounce: only a 5-second pause saves. Blank text is never auto-saved.
        if (!autoSaveEnabled || !hasUnsavedChanges || editedText.isBlank() || onAutoSave == null) return@LaunchedEffect
        
        // Wait 5 seconds before auto-saving
        delay(5000)
        
        // Check if changes are still pending after the delay
        if (hasUnsavedChanges) {
            // The tags used here are the values captured when this effect launched. Tags are not a
            // key, so a tag change alone neither restarts nor updates the pending save.
            onAutoSave(editedText, tags, selectedColor)
        }
    }
    
    // Request focus on the text field when the screen appears
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
        // The keyboard controller can be null, and then only focus is requested.
        keyboardController?.show()
    }
    
    // Handle system back presses
    BackHandler {
        // The system back press follows the same rule as the back icon: with pending changes it
        // asks first instead of leaving.
        if (hasUnsavedChanges) {
            showUnsavedChangesDialog = true
        } else {
            onBackClick()
        }
    }
    
    // Main screen content
    Scaffold(
        modifier = modifier,
        floatingActionButton = {
            FloatingRecordingButton(
                context = RecordingContext.NOTE_EDIT,
                onRecordingAction = { action -> onRecordingAction(action, null) }
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(scrollState)
        ) {
            Row(modifier = Modifier.fillMaxWidth()) {
                IconButton(
                    onClick = {
                        if (hasUnsavedChanges) {
                            showUnsavedChangesDialog = true
                        } else {
                            onBackClick()
                        }
                    }
                ) {
                    Icon(Icons.Filled.ArrowBack, contentDescription = null)
                }
                // The save callback receives the current text, tags and color. It does not reset
                // the unsaved-changes flag.
                IconButton(onClick = { onSaveClick(editedText, tags, selectedColor) }) {
                    Icon(Icons.Filled.Check, contentDescription = null)
                }
            }
            Row(modifier = Modifier.fillMaxWidth()) {
                // One radio per NoteColor entry, in declaration order. The selection comes only
                // from selectedColor, so the caller must pass the new color back through
                // onColorChange for the radio to move.
                NoteColor.entries.forEach { noteColor ->
                    RadioButton(
                        selected = noteColor == selectedColor,
                        onClick = { onColorChange(noteColor) }
                    )
                }
            }
            // The edited text lives only in this screen's state until a save callback receives it.
            OutlinedTextField(
                value = editedText,
                onValueChange = { editedText = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focusRequester)
            )
        }
    }
    
    // Unsaved changes confirmation dialog
    if (showUnsavedChangesDialog) {
        // Save in the dialog only calls onSaveClick and does not call onBackClick. Tapping outside
        // just closes the dialog and keeps the user on this screen.
        AlertDialog(
            onDismissRequest = { showUnsavedChangesDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showUnsavedChangesDialog = false
                        onSaveClick(editedText, tags, selectedColor)
                    }
                ) { Text("Save") }
            },
            dismissButton = {
                TextButton(
                    onClick = { 
                        showUnsavedChangesDialog = false
                        onBackClick()
                    },
                    modifier = with(GestureUtils) {
                        // Taps on Discard are reported under this fixed key. The analytics manager
                        // and device info may be null.
                        Modifier.tapInterception(
                            "NoteEditScreen:UnsavedDialog:Discard",
                            analyticsManager,
                            deviceInfo
                        )
                    }
                ) { Text("Discard") }
            },
            title = { Text("Unsaved changes") },
            text = { Text("You have unsaved changes. Save them before leaving?") }
        )
    }
}

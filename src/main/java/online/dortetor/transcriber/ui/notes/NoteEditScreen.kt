package online.dortetor.transcriber.ui.notes

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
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
import online.dortetor.transcriber.ui.tags.TagChip
import online.dortetor.transcriber.ui.tags.TagInput

/**
 * A composable screen for editing a note's content and color.
 *
 * Provides auto-save, unsaved-changes detection, and back navigation handling.
 *
 * @param note The note being edited.
 * @param currentTags Current tags applied to the note.
 * @param availableTags Additional tag list.
 * @param recentlyUsedTags Additional tag list.
 * @param autoTagSuggestions Additional tag list.
 * @param selectedColor Current note color.
 * @param onBackClick Callback when the user navigates back.
 * @param onSaveNote Callback when the user explicitly saves.
 * @param onSaveWithoutAd Optional callback triggered 5 seconds after a change when auto-save is enabled.
 * @param onColorChange Callback when the note color changes.
 * @param onTextChange Text callback.
 * @param onAddTag Tag callback.
 * @param onRemoveTag Tag callback.
 * @param onTagClicked Tag callback.
 * @param onAcceptAutoTag Tag callback.
 * @param onDeclineAutoTag Tag callback.
 * @param onFabClick Callback for recording button actions.
 * @param analyticsManager Optional analytics manager for gesture tracking.
 * @param deviceInfo Optional device info for gesture analytics.
 * @param modifier Optional modifier for the screen.
 */
@Composable
fun NoteEditScreen(
    note: Note,
    currentTags: List<Tag> = emptyList(),
    availableTags: List<Tag> = emptyList(),
    recentlyUsedTags: List<Tag> = emptyList(),
    autoTagSuggestions: List<Tag> = emptyList(),
    selectedColor: NoteColor = NoteColor.fromHex(note.color),
    onBackClick: () -> Unit,
    onSaveNote: (String, List<Tag>, NoteColor) -> Unit,
    onSaveWithoutAd: ((String, List<Tag>, NoteColor) -> Unit)? = null,
    onColorChange: (NoteColor) -> Unit = {},
    onTextChange: (String) -> Unit = {},
    onAddTag: (String) -> Unit = {},
    onRemoveTag: (Tag) -> Unit = {},
    onTagClicked: (Tag) -> Unit = {},
    onAcceptAutoTag: (Tag) -> Unit = {},
    onDeclineAutoTag: (Tag) -> Unit = {},
    onFabClick: (RecordingAction, String?) -> Unit = { _, _ -> },
    analyticsManager: AnalyticsManager? = null,
    deviceInfo: String? = null,
    modifier: Modifier = Modifier
) {
    // Text state
    val editedText = remember(note.id) { 
        // Keyed on the note's id, so a save keeps the typed text and a different note starts
        // from its own text.
        mutableStateOf(
            note.enhancedText?.takeIf { it.isNotBlank() } ?: note.transcribedText
        ) 
    }
    
    // UI state
    val scrollState = rememberScrollState()
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    
    // Track if there are unsaved changes
    val hasUnsavedChanges = remember { mutableStateOf(false) }
    
    // State for showing the unsaved changes dialog
    val showUnsavedChangesDialog = remember { mutableStateOf(false) }
    
    // Auto-save state - disabled by default
    var autoSaveEnabled by remember { mutableStateOf(false) }
    
    // Track text changes but don't trigger auto-save immediately
    LaunchedEffect(editedText.value, selectedColor, note) {
        // The baseline must be computed exactly as the initial text is (enhanced text unless
        // blank, else transcribed), or an untouched note would count as changed and trigger the
        // dialog. This runs in an effect, so the flag is set one frame after an edit.
        hasUnsavedChanges.value = editedText.value != (note.enhancedText?.takeIf { it.isNotBlank() } ?: note.transcribedText) ||
                selectedColor != NoteColor.fromHex(note.color)
    }
    
    // Auto-save effect that triggers 5 seconds after a change
    LaunchedEffect(editedText.value, selectedColor, autoSaveEnabled) {
        // Each change to text, color or the toggle cancels this effect and restarts it, so the
        // delay works as a debounce: only a 5-second pause saves. Blank text is never auto-saved.
        if (!autoSaveEnabled || !hasUnsavedChanges.value || editedText.value.isBlank() || onSaveWithoutAd == null) return@LaunchedEffect
        
        // Wait 5 seconds before auto-saving
        delay(5000)
        
        // Check if changes are still pending after the delay
        if (hasUnsavedChanges.value) {
            // The tags used here are the values captured when this effect launched. Tags are not a
            // key, so a tag change alone neither restarts nor updates the pending save.
            onSaveWithoutAd(editedText.value, currentTags, selectedColor)
        }
    }
    
    // Request focus on the text field when the screen appears
    LaunchedEffect(Unit) {
        // The field sits in the Scaffold's content, which is composed during layout: wait for
        // that frame, or the requester has no field yet and throws.
        withFrameNanos { }
        focusRequester.requestFocus()
        // The keyboard controller can be null, and then only focus is requested.
        keyboardController?.show()
    }
    
    // Handle system back presses
    BackHandler {
        // The system back press follows the same rule as the back icon: with pending changes it
        // asks first instead of leaving.
        if (hasUnsavedChanges.value) {
            showUnsavedChangesDialog.value = true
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
                onRecordingClick = { action -> onFabClick(action, null) }
            )
        }
    ) { paddingValues ->
        NoteEditScreenContent(
            paddingValues = paddingValues,
            scrollState = scrollState,
            onBackClick = onBackClick,
            hasUnsavedChanges = hasUnsavedChanges,
            showUnsavedChangesDialog = showUnsavedChangesDialog,
            onSaveClick = onSaveNote,
            tags = currentTags,
            selectedColor = selectedColor,
            editedText = editedText,
            focusRequester = focusRequester,
            onColorChanged = onColorChange
        ) {
            // Each add, remove or accepted suggestion is stored at once through the callbacks;
            // the tags come back as currentTags, which Save stores with the note.
            TagInput(tags = currentTags, suggestions = availableTags, onTagAdd = onAddTag, onTagRemove = onRemoveTag)
            AutoTagSuggestions(autoTagSuggestions, onAcceptAutoTag, onDeclineAutoTag)
        }
    }
    
    // Unsaved changes confirmation dialog
    if (showUnsavedChangesDialog.value) {
        // Save in the dialog only calls onSaveNote and does not call onBackClick. Cancel and
        // tapping outside just close the dialog and keep the user on this screen.
        AlertDialog(
            onDismissRequest = { showUnsavedChangesDialog.value = false },
            confirmButton = {
                NoteEditScreenUnsavedButtons(
                    onSaveClick = onSaveNote,
                    selectedColor = selectedColor,
                    analyticsManager = analyticsManager,
                    deviceInfo = deviceInfo,
                    tags = currentTags,
                    showUnsavedChangesDialog = showUnsavedChangesDialog,
                    editedText = editedText
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { 
                        showUnsavedChangesDialog.value = false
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

/** Suggested tags: tapping one accepts it, the close button beside it declines it. */
@Composable
private fun AutoTagSuggestions(suggestions: List<Tag>, onAccept: (Tag) -> Unit, onDecline: (Tag) -> Unit) {
    if (suggestions.isEmpty()) return
    Text("Suggested tags:", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
    Row(modifier = Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
        suggestions.forEach { tag ->
            TagChip(tag = tag, onClick = { onAccept(tag) })
            IconButton(onClick = { onDecline(tag) }) {
                Icon(Icons.Default.Close, contentDescription = "Decline ${tag.name}")
            }
        }
    }
}

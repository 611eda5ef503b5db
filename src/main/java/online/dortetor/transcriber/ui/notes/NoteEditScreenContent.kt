/*
 * Builds the note editing screen: a fixed top app bar with back and save actions sits above a
 * scrolling column that holds a color picker, a multi-line text field, a word and character count,
 * a tag section supplied by the caller, and a save button. The caller owns all state. The text
 * field writes straight into editedText, and the count card and both save actions read that same
 * MutableState. Color picks go out through onColorChanged, and the picker only changes once the
 * caller passes a new selectedColor back in. Every save path calls onSaveClick with the current
 * text, tags and color.
 */
package online.dortetor.transcriber.ui.notes

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import online.dortetor.transcriber.R
import online.dortetor.transcriber.data.entity.NoteColor
import online.dortetor.transcriber.data.entity.Tag

/**
 * Shared flags and text arrive as MutableState so that children here can read and write them. The
 * back button receives both hasUnsavedChanges and showUnsavedChangesDialog. The tagSection slot
 * defaults to an empty composable, so callers without tags can leave it out.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun NoteEditScreenContent(
    paddingValues: PaddingValues,
    scrollState: ScrollState,
    onBackClick: () -> Unit,
    hasUnsavedChanges: MutableState<Boolean>,
    showUnsavedChangesDialog: MutableState<Boolean>,
    onSaveClick: (String, List<Tag>, NoteColor) -> Unit,
    tags: List<Tag>,
    selectedColor: NoteColor,
    editedText: MutableState<String>,
    focusRequester: FocusRequester,
    onColorChanged: (NoteColor) -> Unit,
    tagSection: @Composable () -> Unit = {}
) {
    // The top bar sits outside the scrolling column, so it stays in place while the editor content
    // scrolls beneath it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues),
        verticalArrangement = Arrangement.Top
    ) {
        // Top bar
        TopAppBar(
            title = { },
            navigationIcon = {
                NoteEditBackButton(
                    onBackClick = onBackClick,
                    hasUnsavedChanges = hasUnsavedChanges,
                    showUnsavedChangesDialog = showUnsavedChangesDialog
                )
            },
            actions = {
                NoteEditSaveAction(
                    onSaveClick = onSaveClick,
                    tags = tags,
                    selectedColor = selectedColor,
                    editedText = editedText,
                    hasUnsavedChanges = hasUnsavedChanges
                )
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.surface,
                titleContentColor = MaterialTheme.colorScheme.onSurface
            )
        )
        
        // Scrollable content below top bar
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Color picker
            Card(
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.tertiaryContainer
                )
            ) {
                // selectedColor is a plain value, not state, so a tap here changes nothing on
                // screen until the caller updates its own state and recomposes this function.
                NoteEditColorSection(
                    selectedColor = selectedColor,
                    onColorChanged = onColorChanged
                )
            }
            
            // Text editor
            OutlinedTextField(
                value = editedText.value,
                onValueChange = { editedText.value = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 200.dp)
                    .focusRequester(focusRequester)
                    .testTag("note_content_field"),
                textStyle = MaterialTheme.typography.bodyLarge,
                label = { Text(stringResource(R.string.note_text)) },
                placeholder = { Text(stringResource(R.string.note_text_placeholder)) },
                maxLines = Int.MAX_VALUE,
                minLines = 8,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = MaterialTheme.colorScheme.primary,
                    unfocusedBorderColor = MaterialTheme.colorScheme.outline
                )
            )
            
            // Shows the word and character count for the current text on a surfaceVariant card.
            Card(
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant
                )
            ) {
                // The state object is passed instead of its string, so the count reads the same
                // state the text field writes on each change.
                WordAndCharacterCount(editedText = editedText)
            }

            // The note's tags and the auto-tag suggestions, stored as they change
            tagSection()
            
            // Save button (only if unsaved changes)
            if (hasUnsavedChanges.value) {
                // The lambda is rebuilt only when onSaveClick, tags or selectedColor change. Text
                // is not a key because editedText.value is read at click time. For example, if the
                // lambda is created while the text is "a" and the user then types "ab", a click
                // still saves "ab".
                val saveAction = remember(onSaveClick, tags, selectedColor) {
                    { onSaveClick(editedText.value, tags, selectedColor) }
                }
                // The button is full width and only present while hasUnsavedChanges.value is true,
                // so it vanishes as soon as the caller resets that flag.
                Button(
                    onClick = saveAction,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // The label comes from a string resource, so it follows the device locale.
                    Text(stringResource(R.string.save_changes))
                }
            }
        }
    }
}

/*
 * Shows the toolbar save button, which is enabled only while hasUnsavedChanges is true. On click
 * it passes the edited text, tags and color to onSaveClick.
 */
package online.dortetor.transcriber.ui.notes

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import online.dortetor.transcriber.data.entity.NoteColor
import online.dortetor.transcriber.data.entity.Tag

@Composable
internal fun RowScope.NoteEditSaveAction(
    onSaveClick: (String, List<Tag>, NoteColor) -> Unit,
    tags: List<Tag>,
    selectedColor: NoteColor,
    editedText: MutableState<String>,
    hasUnsavedChanges: MutableState<Boolean>
) {
    // The text is read from state at click time; tags and color are the values from the latest
    // composition.
    IconButton(
        onClick = {
            val text = editedText.value
            onSaveClick(text, tags, selectedColor)
        },
        enabled = hasUnsavedChanges.value
    ) {
        NoteEditSaveIcon(hasUnsavedChanges)
    }
}

/*
 * Shows the Cancel and Save buttons of the note editor's unsaved-changes dialog. The caller owns
 * the two MutableState values: showUnsavedChangesDialog controls whether the dialog is visible,
 * and editedText holds the current draft. Both buttons set showUnsavedChangesDialog to false. Save
 * first hands the draft, tags and color to onSaveClick. Each button's modifier reports taps
 * through GestureUtils.tapInterception with its own label, along with analyticsManager and
 * deviceInfo.
 */
package online.dortetor.transcriber.ui.notes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import online.dortetor.transcriber.R
import online.dortetor.transcriber.analytics.AnalyticsManager
import online.dortetor.transcriber.data.entity.NoteColor
import online.dortetor.transcriber.data.entity.Tag
import online.dortetor.transcriber.ui.gesture.GestureUtils

@Composable
internal fun NoteEditScreenUnsavedButtons(
    onSaveClick: (text: String, tags: List<Tag>, color: NoteColor) -> Unit,
    selectedColor: NoteColor,
    analyticsManager: AnalyticsManager?,
    deviceInfo: String?,
    tags: List<Tag>,
    showUnsavedChangesDialog: MutableState<Boolean>,
    editedText: MutableState<String>
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Cancel only hides the dialog and leaves editedText as it is, so the draft remains in the
        // caller's state.
        TextButton(
            onClick = {
                showUnsavedChangesDialog.value = false
            },
            modifier = with(GestureUtils) {
                // The label differs from the Save button's, which lets reports tell the two taps
                // apart.
                Modifier.tapInterception(
                    "NoteEditScreen:UnsavedDialog:Cancel",
                    analyticsManager,
                    deviceInfo
                )
            },
        ) { Text(stringResource(R.string.cancel)) }
        Spacer(Modifier.width(8.dp))
        TextButton(
            onClick = {
                onSaveClick(editedText.value, tags, selectedColor)
                showUnsavedChangesDialog.value = false
            },
            modifier = with(GestureUtils) {
                Modifier.tapInterception(
                    "NoteEditScreen:UnsavedDialog:Save",
                    analyticsManager,
                    deviceInfo
                )
            },
        ) { Text(stringResource(R.string.save)) }
    }
}

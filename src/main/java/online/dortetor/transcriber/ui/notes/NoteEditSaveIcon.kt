/*
 * Draws the save check icon. It uses the primary color when changes are pending and onSurface at
 * 38% alpha otherwise, which matches the button's disabled state.
 */
package online.dortetor.transcriber.ui.notes

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import online.dortetor.transcriber.R

@Composable
internal fun NoteEditSaveIcon(hasUnsavedChanges: MutableState<Boolean>) {
    Icon(
        Icons.Default.Check, 
        contentDescription = stringResource(R.string.save_changes),
        tint = if (hasUnsavedChanges.value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
    )
}

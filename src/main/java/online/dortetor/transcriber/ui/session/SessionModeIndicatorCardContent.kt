/*
 * Shows one row that names where the next recording goes: a new note, or the append label followed
 * by the selected note's name. The icon depends first on whether recording is running and then on
 * the mode. contentColor tints both the icon and the text, so the caller decides the contrast
 * against its card.
 */
package online.dortetor.transcriber.ui.session

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import online.dortetor.transcriber.R

/** The session mode line of the indicator card: new note, or the note being appended to. */
@Composable
internal fun SessionModeIndicatorCardContent(
    sessionMode: SessionMode,
    contentColor: Color,
    selectedNoteName: String,
    isRecording: Boolean,
) {
    Row(
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .accessibilityDescription(SessionAccessibility.SESSION_MODE_INDICATOR),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Recording takes priority: while isRecording is true the mic shows in either mode;
        // otherwise Add marks a new note and Edit marks appending.
        val icon = when {
            isRecording -> Icons.Default.Mic
            sessionMode == SessionMode.NEW_NOTE -> Icons.Default.Add
            else -> Icons.Default.Edit
        }
        // The icon is decorative and has no description; the row's accessibility description and
        // the text carry the meaning.
        Icon(imageVector = icon, contentDescription = null, tint = contentColor)
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = when (sessionMode) {
                SessionMode.NEW_NOTE -> stringResource(R.string.new_note)
                // For example, with selectedNoteName "Groceries" this reads the append label, a
                // colon, then "Groceries". The single-line limit with ellipsis cuts long names off
                // at the end.
                SessionMode.APPEND_TO_EXISTING -> "${stringResource(R.string.append_to_existing)}: $selectedNoteName"
            },
            color = contentColor,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

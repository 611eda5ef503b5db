/*
 * Shows the first step of choosing where the next recording goes: a new note or an existing one.
 * Picking a new note calls onNewNote and then onDismiss, so the dialog closes itself. Picking
 * existing notes calls only onExistingNotes, and the caller decides whether to close this dialog
 * and open the list. Both options share the private SessionChoiceOption layout.
 */
package online.dortetor.transcriber.ui.session

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import online.dortetor.transcriber.R

/**
 * Asks where the next recording goes: a new note, or the end of an existing one.
 * Choosing a new note closes the dialog; the existing-notes choice hands over to the list.
 */
@Composable
fun SessionChoiceDialog(
    onDismiss: () -> Unit,
    onNewNote: () -> Unit,
    onExistingNotes: () -> Unit,
) {
    // A back press or a tap outside counts as a dismiss and calls onDismiss.
    Dialog(onDismissRequest = onDismiss) {
        Card(
            shape = RoundedCornerShape(16.dp),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
        ) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    text = stringResource(R.string.choose_recording_mode),
                    style = MaterialTheme.typography.titleLarge,
                )
                // onNewNote runs before onDismiss, so the choice is passed on before the dialog is
                // closed.
                SessionChoiceOption(
                    icon = Icons.Default.Add,
                    title = stringResource(R.string.new_note),
                    description = stringResource(R.string.new_note_description),
                    accessibility = SessionAccessibility.NEW_NOTE_BUTTON,
                    onClick = {
                        onNewNote()
                        onDismiss()
                    },
                )
                // No onDismiss here. This dialog stays open unless the caller's onExistingNotes
                // removes it.
                SessionChoiceOption(
                    icon = Icons.Default.Edit,
                    title = stringResource(R.string.append_to_existing),
                    description = stringResource(R.string.append_to_existing_description),
                    accessibility = SessionAccessibility.APPEND_BUTTON,
                    onClick = onExistingNotes,
                )
                // Cancel does exactly what an outside tap does.
                TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) {
                    Text(stringResource(R.string.cancel))
                }
            }
        }
    }
}

/**
 * Draws one choice as a full-width outlined card whose whole area is clickable. The touch target
 * comes from accessibleTouchTarget, and the accessibility text is given by the caller.
 */
@Composable
private fun SessionChoiceOption(
    icon: ImageVector,
    title: String,
    description: String,
    accessibility: String,
    onClick: () -> Unit,
) {
    OutlinedCard(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .accessibleTouchTarget()
            .accessibilityDescription(accessibility),
        shape = RoundedCornerShape(12.dp),
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no description, because the title next to it carries the meaning.
            Icon(imageVector = icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Spacer(modifier = Modifier.width(12.dp))
            Column {
                Text(text = title, style = MaterialTheme.typography.titleMedium)
                Text(
                    text = description,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

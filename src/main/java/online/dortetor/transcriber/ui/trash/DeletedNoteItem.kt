/*
 * Draws one trashed note as a card with its preview text, its deletion time and two action
 * buttons. DeletedNoteItem keeps no state of its own; both actions go straight to the caller's
 * callbacks.
 */
package online.dortetor.transcriber.ui.trash

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import online.dortetor.transcriber.R
import online.dortetor.transcriber.data.entity.Note
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One note in the trash: its text (enhanced preferred), when it was deleted, and the restore and
 * delete-forever actions.
 */
@Composable
internal fun DeletedNoteItem(
    note: Note,
    onRestore: () -> Unit,
    onPermanentlyDelete: () -> Unit
) {
    // The card fills the width, and inner items sit 6dp apart.
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // enhancedText is used only when it is non-null and not blank; empty or
            // whitespace-only text falls back to transcribedText. The preview stops at three lines
            // with an ellipsis.
            Text(
                text = note.enhancedText?.takeIf { it.isNotBlank() } ?: note.transcribedText,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis
            )
            // With a null deletedAt the time line is left out. The value is read as epoch
            // milliseconds through Date.
            note.deletedAt?.let {
                Text(
                    text = stringResource(R.string.deleted_time) + ": " +
                        SimpleDateFormat("MMM d, yyyy HH:mm", Locale.getDefault()).format(Date(it)),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // Both actions are pushed to the end of the row, restore first.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End
            ) {
                TextButton(onClick = onRestore) { Text(stringResource(R.string.restore)) }
                TextButton(onClick = onPermanentlyDelete) {
                    // The error colour marks the delete that cannot be undone, apart from restore.
                    Text(stringResource(R.string.delete_forever), color = MaterialTheme.colorScheme.error)
                }
            }
        }
    }
}

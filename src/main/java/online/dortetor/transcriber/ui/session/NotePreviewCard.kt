/*
 * Draws one note of the append list as a tappable card that selects it, with a separate copy
 * button. Selection changes the card's colours and adds a border.
 */
package online.dortetor.transcriber.ui.session

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import online.dortetor.transcriber.R

/** One note of the append list: title, start of the text, date and word count, and a copy button. */
@Composable
internal fun NotePreviewCard(
    preview: NotePreview,
    isSelected: Boolean,
    onSelect: () -> Unit,
    onCopy: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Selected cards use primaryContainer with a 2 dp primary border. Others use surfaceVariant
    // with no border.
    Card(
        onClick = onSelect,
        modifier = modifier.accessibilityDescription(SessionAccessibility.NOTE_PREVIEW),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (isSelected) MaterialTheme.colorScheme.primaryContainer
            else MaterialTheme.colorScheme.surfaceVariant,
        ),
        border = if (isSelected) BorderStroke(2.dp, MaterialTheme.colorScheme.primary) else null,
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.Top) {
            Column(modifier = Modifier.weight(1f)) {
                // The title is cut to one line and the preview to two, each ending in an ellipsis.
                Text(
                    text = preview.title,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = preview.previewText,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // timestamp is read as epoch milliseconds and formatted in the default locale. The
                // word count follows a middle dot with no unit, for example "… · 152".
                Text(
                    text = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                        .format(Date(preview.timestamp)) + " · ${preview.wordCount}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // A tap here goes to onCopy instead of the card's onSelect.
            IconButton(onClick = onCopy) {
                Icon(Icons.Default.ContentCopy, contentDescription = stringResource(R.string.copy))
            }
        }
    }
}

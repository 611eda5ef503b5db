/*
 * Shows a full-width row with the word count at the left edge and the character count at the
 * right, both taken from the same MutableState. Reading editedText.value here makes the row
 * recompose and recount on every edit, and the ColumnScope receiver means it can only be called
 * inside a Column.
 */
package online.dortetor.transcriber.ui.notes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import online.dortetor.transcriber.R

@Composable
fun ColumnScope.WordAndCharacterCount(editedText: MutableState<String>) {
    // Word and character count display
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        // Splitting on whitespace runs leaves empty pieces at the ends, so the filter drops them:
        // "  hi there " splits to ["", "hi", "there", ""] and gives 2, while empty text gives [""]
        // and 0.
        val wordCount = editedText.value.split(Regex("\\s+"))
            .filter { it.isNotBlank() }.size
        Text(
            text = stringResource(R.string.words_count, wordCount),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // Length counts UTF-16 code units, including spaces and newlines.
        Text(
            text = stringResource(R.string.characters_count, editedText.value.length),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

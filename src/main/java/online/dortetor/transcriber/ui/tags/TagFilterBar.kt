/*
 * Draws a stateless filter panel. The caller owns the selected tags and the AND/OR flag, and every
 * change goes back through the callbacks, so nothing here alters the selection itself. A header
 * row holds the title and, only while something is selected, the mode and clear buttons. Below it,
 * a wrapping row shows one chip per entry of allTags.
 */
package online.dortetor.transcriber.ui.tags

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import online.dortetor.transcriber.R
import online.dortetor.transcriber.data.entity.Tag

/**
 * Tag chips for filtering notes: each chip toggles its tag; an AND/OR switch tells whether a note
 * must carry all selected tags or any of them; "clear" drops the selection.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TagFilterBar(
    allTags: List<Tag>,
    selectedTags: List<Tag>,
    onTagToggle: (Tag) -> Unit,
    onClearSelection: () -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    useAndFiltering: Boolean = false,
    onToggleAndFiltering: () -> Unit = {}
) {
    // compact only tightens the vertical gaps from 8 dp to 4 dp. This applies both between the
    // header and the chips and between wrapped rows of chips.
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 8.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(R.string.filter_by_tags),
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Medium,
                color = MaterialTheme.colorScheme.onSurface
            )
            // With nothing selected, both buttons are hidden. The AND/OR flag can therefore only
            // be switched once at least one tag is chosen, and the caption then reads OR by
            // default.
            if (selectedTags.isNotEmpty()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Shows the current mode; a tap switches to the other one.
                    TextButton(onClick = onToggleAndFiltering) {
                        Text(if (useAndFiltering) "AND" else "OR")
                    }
                    TextButton(onClick = onClearSelection) {
                        Text(stringResource(R.string.clear))
                    }
                }
            }
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 8.dp)
        ) {
            // A chip is selected when its tag is in selectedTags, which compares with Tag's
            // equals. A selected tag must therefore equal its entry in allTags to show as
            // selected, and a selected tag absent from allTags gets no chip at all.
            allTags.forEach { tag ->
                FilterChip(
                    selected = tag in selectedTags,
                    onClick = { onTagToggle(tag) },
                    label = { Text(tag.name) }
                )
            }
        }
    }
}

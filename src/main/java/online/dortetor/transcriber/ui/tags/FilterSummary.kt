/*
 * Turns caller-supplied filter state into one small caption and keeps no state of its own.
 */
package online.dortetor.transcriber.ui.tags

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import online.dortetor.transcriber.R
import online.dortetor.transcriber.data.entity.Tag

/**
 * One line telling which tags filter the list, how they combine, and how many notes match.
 */
@Composable
fun FilterSummary(
    selectedTags: List<Tag>,
    useAndFiltering: Boolean,
    resultCount: Int,
    modifier: Modifier = Modifier
) {
    // The tag names are joined with the mode's operator, then a dot and notes_count formatted with
    // resultCount. For example, work and home in AND mode with 3 results gives "work AND home · "
    // followed by notes_count for 3. An empty list leaves the text starting with " · ".
    Text(
        text = selectedTags.joinToString(if (useAndFiltering) " AND " else " OR ") { it.name } +
            " · " + stringResource(R.string.notes_count, resultCount),
        modifier = modifier,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

/*
 * Small stateless pieces of the notes list: a sort option row, the overflow icon, a shimmering
 * placeholder card with a progress label, and empty states. The four empty states all go through
 * one private EmptyState layout and differ only in the title and description they pass. The tag
 * and colour variants build their titles from the active filter names. Selection and clicks come
 * in as parameters.
 */
package online.dortetor.transcriber.ui.notes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import online.dortetor.transcriber.R
import online.dortetor.transcriber.data.entity.NoteColor
import online.dortetor.transcriber.data.entity.Tag
import online.dortetor.transcriber.ui.animation.AnimationUtils

/** One row of the sort dialog: the criterion, what it does, and a check when selected. */
@Composable
internal fun SortOptionItem(
    criteria: SortCriteria,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    // The whole row is one TextButton, so a tap anywhere on it calls onClick.
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) lets the name and description wrap in the space left beside the check
            // icon.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = criteria.displayName,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                    color = MaterialTheme.colorScheme.onSurface
                )
                Text(
                    text = criteria.description,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // Selection shows in two places, the SemiBold name and this check. The icon has no
            // content description of its own.
            if (isSelected) {
                Icon(Icons.Default.Check, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            }
        }
    }
}

/**
 * Overflow icon labelled with the more_options string. It draws only the icon and has no click
 * handling of its own.
 */
@Composable
internal fun NotesListMenuIcon() {
    Icon(Icons.Default.MoreVert, contentDescription = stringResource(R.string.more_options))
}

/** Placeholder card with a moving shimmer and the transcription progress label. */
@Composable
internal fun ShimmerNoteCard(progress: String) {
    // Container alpha is 0.5 plus half the shimmer value. For a shimmer between 0 and 1 it runs
    // from 0.5 to 1; for example, 0.4 gives 0.7.
    val shimmer = AnimationUtils.shimmerEffect(targetValue = 1f)
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f + shimmer / 2f)
        )
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                text = progress,
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // No progress value is passed, so the bar is indeterminate, and the label above
            // carries the progress text.
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
    }
}

@Composable
private fun EmptyState(title: String, description: String) {
    // Centred column with 32dp padding; both texts are centre-aligned so that wrapped lines stay
    // centred.
    Column(
        modifier = Modifier.padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.onSurface,
            textAlign = TextAlign.Center
        )
        Text(
            text = description,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
internal fun EmptySearchState() {
    EmptyState(stringResource(R.string.no_search_results), stringResource(R.string.try_different_search))
}

/**
 * The title is the selected tag names joined with ", ", for example "Work, Ideas". An empty list
 * gives an empty title.
 */
@Composable
internal fun EmptyTagFilterState(filterTags: List<Tag>) {
    EmptyState(
        filterTags.joinToString { it.name },
        stringResource(R.string.try_remove_filters_tags)
    )
}

/**
 * Same layout as the tag variant, joining each colour's colorName instead.
 */
@Composable
internal fun EmptyColorFilterState(filterColors: List<NoteColor>) {
    EmptyState(
        filterColors.joinToString { it.colorName },
        stringResource(R.string.try_remove_color_filters)
    )
}

@Composable
internal fun EmptyNotesState() {
    EmptyState(stringResource(R.string.no_notes_title), stringResource(R.string.no_notes_description))
}

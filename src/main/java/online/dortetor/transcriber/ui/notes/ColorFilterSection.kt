package online.dortetor.transcriber.ui.notes

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.data.entity.NoteColor
import online.dortetor.transcriber.data.entity.Tag
import online.dortetor.transcriber.viewmodel.TagManagementUiState

/**
 * Builds the collapsible color-filter [ColumnScope] section with animated expand/collapse behavior.
 *
 * @param isColorFilterExpanded Expanded/collapsed toggle state for this section.
 * @param selectedColors Selected colors forwarded to the options builder.
 * @param notes Current notes collection forwarded to the options builder.
 * @param selectedTags Selected tags forwarded to the options builder.
 * @param tagUiState Tag UI state forwarded to the options builder.
 */
internal class ColorFilterSection(
    private val isColorFilterExpanded: MutableState<Boolean>,
    private val selectedColors: MutableState<List<NoteColor>>,
    private val notes: State<List<Note>>,
    private val selectedTags: MutableState<List<Tag>>,
    private val tagUiState: State<TagManagementUiState>,
) {

    /**
     * Renders the section content.
     *
     * **Steps:** Render the section title row and toggle expansion state -> Animate the options panel visibility -> Delegate rendering to [NotesListAnimatedContent].
     *
     * @receiver Column scope used for section composition.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // Expansion is read and written through the caller's MutableState, so reading its value
        // here recomposes the header and panel whenever it flips.
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Header
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { isColorFilterExpanded.value = !isColorFilterExpanded.value },
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The whole header row is clickable, so tapping this title toggles expansion just
                // like the icon.
                Text(
                    text = "Color Filter",
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Medium,
                    color = MaterialTheme.colorScheme.onSurface
                )

                // The icon and its content description both follow the current flag, so screen
                // readers announce the action a tap will perform.
                Icon(
                    imageVector = if (isColorFilterExpanded.value) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                    contentDescription = if (isColorFilterExpanded.value) "Collapse color filter" else "Expand color filter",
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            // Animated options
            AnimatedVisibility(
                visible = isColorFilterExpanded.value,
                enter = expandVertically(animationSpec = tween(300)) + fadeIn(),
                exit = shrinkVertically(animationSpec = tween(300)) + fadeOut()
            ) {
                // After the 300 ms exit, the options leave composition and anything remembered
                // inside them is dropped; selections persist because they live in these passed-in
                // states. The fades keep their default spec, so fade and resize may finish at
                // different moments.
                NotesListAnimatedContent(
                    selectedColors = selectedColors,
                    notes = notes,
                    selectedTags = selectedTags,
                    tagUiState = tagUiState
                )
            }
        }
    }
}

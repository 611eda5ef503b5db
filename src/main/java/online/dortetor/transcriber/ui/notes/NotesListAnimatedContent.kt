/*
 * Shows a color filter bar and, while any color is selected, a summary of how many notes have one
 * of those colors. The caller owns the selected colors, and the bar's callbacks replace that list.
 * The count uses the tag-filtered notes when any tag is selected, and the full note list
 * otherwise.
 */
package online.dortetor.transcriber.ui.notes

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.data.entity.NoteColor
import online.dortetor.transcriber.data.entity.Tag
import online.dortetor.transcriber.ui.colors.ColorFilterBar
import online.dortetor.transcriber.ui.colors.ColorFilterSummary
import online.dortetor.transcriber.viewmodel.TagManagementUiState

@Composable
internal fun AnimatedVisibilityScope.NotesListAnimatedContent(
    selectedColors: MutableState<List<NoteColor>>,
    notes: State<List<Note>>,
    selectedTags: MutableState<List<Tag>>,
    tagUiState: State<TagManagementUiState>
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Color Filter Bar
        ColorFilterBar(
            selectedColors = selectedColors.value,
            onColorToggle = { color ->
                selectedColors.value = if (selectedColors.value.contains(color)) {
                    selectedColors.value - color
                } else {
                    selectedColors.value + color
                }
            },
            onClearAll = { selectedColors.value = emptyList() },
            compact = false
        )
        // Clearing all colors empties the list, which hides the summary.
        if (selectedColors.value.isNotEmpty()) {
            // Number of shown notes (tag-filtered when tags are selected) whose color is selected
            val matchingCount = remember(
                notes.value,
                selectedColors.value,
                selectedTags.value,
                tagUiState.value.filteredNotes
            ) {
                val notesToCount = if (selectedTags.value.isNotEmpty()) {
                    tagUiState.value.filteredNotes.map { it.note }
                } else {
                    notes.value
                }
                val selectedHexValues = selectedColors.value.map { it.hexValue }
                // A note counts only if its stored color exactly equals one of the selected
                // colors' hexValue strings.
                notesToCount.count { note -> selectedHexValues.contains(note.color) }
            }
            ColorFilterSummary(
                selectedColors = selectedColors.value,
                totalNotes = matchingCount
            )
        }
    }
}

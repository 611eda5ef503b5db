/*
 * Renders the tag filter panel of the notes list and keeps the caller-owned selection state in
 * step with the view model's filter. The selected tags and the AND-filtering flag are MutableState
 * objects passed in from outside. Each callback first updates that state. It then either asks the
 * view model to filter by the new selection or, when nothing is left selected, clears the view
 * model's filters. The summary reads its result count from the view model's UI state, so it shows
 * whatever the last filter call produced.
 */
package online.dortetor.transcriber.ui.notes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import online.dortetor.transcriber.data.entity.Tag
import online.dortetor.transcriber.ui.tags.FilterSummary
import online.dortetor.transcriber.ui.tags.TagFilterBar
import online.dortetor.transcriber.viewmodel.TagManagementUiState
import online.dortetor.transcriber.viewmodel.TagManagementViewModel

/**
 * Panel de filtre par tags de l'écran liste des notes.
 */
internal class NotesListTagFilterContent(
    private val tagManagementViewModel: TagManagementViewModel,
    private val tagUiState: State<TagManagementUiState>,
    private val selectedTags: MutableState<List<Tag>>,
    private val useAndFiltering: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            TagFilterBar(
                allTags = tagUiState.value.allTags,
                selectedTags = selectedTags.value,
                onTagToggle = remember(tagManagementViewModel) {
                    { tag -> onTagToggled(tagManagementViewModel, selectedTags, useAndFiltering, tag) }
                },
                onClearSelection = remember(tagManagementViewModel) {
                    { clearTagFilters(tagManagementViewModel, selectedTags) }
                },
                modifier = Modifier,
                false,
                useAndFiltering = useAndFiltering.value,
                onToggleAndFiltering = remember(tagManagementViewModel) {
                    { toggleAndFiltering(tagManagementViewModel, useAndFiltering, selectedTags) }
                }
            )
            // The summary appears only while at least one tag is selected, which matches the case
            // where a filter is active.
            if (selectedTags.value.isNotEmpty()) {
                FilterSummary(
                    selectedTags = selectedTags.value,
                    useAndFiltering = useAndFiltering.value,
                    resultCount = tagUiState.value.filteredNotes.size
                )
            }
        }
    }

    private fun onTagToggled(
        viewModel: TagManagementViewModel,
        selectedTags: MutableState<List<Tag>>,
        useAndFiltering: MutableState<Boolean>,
        tag: Tag
    ) {
        // Toggles membership using Tag equality. For example, with [A] selected, toggling A gives
        // [] and toggling B gives [A, B].
        selectedTags.value = if (selectedTags.value.contains(tag)) {
            selectedTags.value - tag
        } else {
            selectedTags.value + tag
        }
        // An empty selection after removal clears the filters instead of filtering with an empty
        // list.
        if (selectedTags.value.isNotEmpty()) {
            viewModel.filterNotesByTags(selectedTags.value, useAndFiltering.value)
        } else {
            viewModel.clearFilters()
        }
    }

    private fun clearTagFilters(viewModel: TagManagementViewModel, selectedTags: MutableState<List<Tag>>) {
        // Local selection is reset before the view model is cleared, so the bar and the results
        // agree.
        selectedTags.value = emptyList()
        viewModel.clearFilters()
    }

    private fun toggleAndFiltering(
        viewModel: TagManagementViewModel,
        useAndFiltering: MutableState<Boolean>,
        selectedTags: MutableState<List<Tag>>
    ) {
        // With no tags selected, flipping the mode only changes the flag. The next tag toggle then
        // filters using the new mode.
        useAndFiltering.value = !useAndFiltering.value
        if (selectedTags.value.isNotEmpty()) {
            viewModel.filterNotesByTags(selectedTags.value, useAndFiltering.value)
        }
    }
}

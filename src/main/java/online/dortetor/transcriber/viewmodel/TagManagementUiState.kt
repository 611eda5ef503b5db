/*
 * Immutable snapshot of the tag-management screen: tag lists, filtered notes with their filter
 * selection, and status flags.
 */
package online.dortetor.transcriber.viewmodel

import online.dortetor.transcriber.data.entity.NoteWithTags
import online.dortetor.transcriber.data.entity.Tag

/**
 * Defaults describe the first render: every list empty, isLoading true, no message or error.
 */
data class TagManagementUiState(
    val allTags: List<Tag> = emptyList(),
    val mostUsedTags: List<Tag> = emptyList(),
    val recentlyUsedTags: List<Tag> = emptyList(),
    val tagSearchResults: List<Tag> = emptyList(),
    val filteredNotes: List<NoteWithTags> = emptyList(),
    val selectedFilterTags: List<Tag> = emptyList(),
    val useAndFiltering: Boolean = false,
    val isLoading: Boolean = true,
    val isGeneratingAutoTags: Boolean = false,
    val message: String? = null,
    val error: String? = null
)

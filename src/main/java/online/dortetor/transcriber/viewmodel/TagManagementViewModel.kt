/*
 * Gives the UI tag data and tag actions, all backed by TagRepository. On creation, two coroutines
 * collect repository flows and keep the tag list in uiState and the note-to-tags map up to date.
 * Most actions run on viewModelScope, call the repository and then report the result by setting
 * message or error in uiState; the UI clears these with clearMessage and clearError. Auto-tag
 * suggestions are kept only in memory, filled by generateAutoTags and trimmed on accept or
 * decline. Filter results and criteria stay in uiState until clearFilters resets them.
 */
package online.dortetor.transcriber.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import online.dortetor.transcriber.data.entity.Tag
import online.dortetor.transcriber.repository.TagRepository
import timber.log.Timber

/**
 * ViewModel for managing tags on notes
 */
@HiltViewModel
class TagManagementViewModel @Inject constructor(
    private val tagRepository: TagRepository
) : ViewModel() {
    
    /**
     * Every write goes through update, which applies the change atomically. Concurrent coroutines
     * that change different fields therefore do not overwrite each other.
     */
    private val _uiState = MutableStateFlow(TagManagementUiState())
    val uiState: StateFlow<TagManagementUiState> = _uiState.asStateFlow()
    
    // State for notes with their tags
    private val _noteTagsState = MutableStateFlow<Map<String, List<Tag>>>(emptyMap())
    /**
     * Holds note id mapped to its tags, rebuilt on each emission of getAllNotesWithTags.
     * getTagsForNote reads its current snapshot.
     */
    val noteTagsState: StateFlow<Map<String, List<Tag>>> = _noteTagsState.asStateFlow()
    
    // State for auto-tag suggestions
    private val _autoTagSuggestions = MutableStateFlow<Map<String, List<Tag>>>(emptyMap())
    /**
     * Holds note id mapped to pending suggestions. It is never persisted, so suggestions last only
     * as long as this ViewModel.
     */
    val autoTagSuggestions: StateFlow<Map<String, List<Tag>>> = _autoTagSuggestions.asStateFlow()
    
    /**
     * Both loaders start here, so the cached state begins filling before any action is called.
     * Each collection runs until viewModelScope is cancelled.
     */
    init {
        loadAllTags()
        loadNotesWithTags()

    }
    
    private fun loadAllTags() {
        viewModelScope.launch {
            // collect does not return while the flow is active, so this coroutine stays alive.
            // Every emission replaces allTags and sets isLoading to false.
            tagRepository.getAllTags().collect { tags ->
                _uiState.update { it.copy(allTags = tags, isLoading = false) }
            }
        }
    }
    
    private fun loadNotesWithTags() {
        viewModelScope.launch {
            tagRepository.getAllNotesWithTags().collect { notesWithTags ->
                _noteTagsState.value = notesWithTags.associate { 
                    it.note.id to it.tags 
                }
            }
        }
    }
    
    /**
     * Accept an auto-tag suggestion
     */
    fun acceptAutoTag(noteId: String, tag: Tag) {
        viewModelScope.launch {
            try {
                // Assignment runs first, so the suggestion is removed only after it succeeds. If
                // it fails, the suggestion stays visible for another try.
                tagRepository.assignTagToNote(noteId, tag.id)
                
                // Remove from suggestions
                _autoTagSuggestions.update { currentSuggestions ->
                    val noteSuggestions = currentSuggestions[noteId]?.filter { it.id != tag.id } ?: emptyList()
                    // With {n1:[a,b]}, accepting b gives {n1:[a]}. A note with no entry gets an
                    // empty list added under its id.
                    currentSuggestions + (noteId to noteSuggestions)
                }
                
                _uiState.update { it.copy(message = "Auto-tag '${tag.name}' accepted") }
                Timber.d("Accepted auto-tag '${tag.name}' for note $noteId")
                
            } catch (e: Exception) {
                _uiState.update { it.copy(error = "Failed to accept auto-tag: ${e.message}") }
                Timber.e(e, "Failed to accept auto-tag '${tag.name}' for note $noteId")
            }
        }
    }
    
    /**
     * Add a new tag to a note
     */
    fun addTagToNote(noteId: String, tagName: String) {
        viewModelScope.launch {
            try {
                // The name is passed exactly as typed, without the trimming and lowercasing that
                // createTag applies.
                val tag = tagRepository.createOrGetTag(tagName)
                tagRepository.assignTagToNote(noteId, tag.id)
                
                _uiState.update { it.copy(message = "Tag '${tag.name}' added successfully") }
                Timber.d("Added tag '${tag.name}' to note $noteId")
                
            } catch (e: Exception) {
                _uiState.update { it.copy(error = "Failed to add tag: ${e.message}") }
                Timber.e(e, "Failed to add tag '$tagName' to note $noteId")
            }
        }
    }
    
    /**
     * Create a tag with the colour chosen in CreateTagDialog; a blank name or the name of an
     * existing tag is refused.
     */
    fun createTag(name: String, color: String) {
        // Normalises before checking, for example "  Work " becomes "work". Both checks below run
        // synchronously on the caller's thread.
        val tagName = name.trim().lowercase()
        if (tagName.isEmpty()) {
            _uiState.update { it.copy(error = "Tag name cannot be empty") }
            return
        }
        // The duplicate check uses the cached allTags, so it is only as current as the last
        // getAllTags emission.
        if (_uiState.value.allTags.any { it.name == tagName }) {
            _uiState.update { it.copy(error = "Tag '$tagName' already exists") }
            return
        }
        viewModelScope.launch {
            try {
                val tag = tagRepository.createOrGetTag(tagName)
                // The colour is set in a second write after creation. If this write fails, the tag
                // already exists without the chosen colour and the error is shown.
                tagRepository.updateTag(tag.copy(color = color))
                _uiState.update { it.copy(message = "Tag '$tagName' created successfully") }
            } catch (e: Exception) {
                _uiState.update { it.copy(error = "Failed to create tag: ${e.message}") }
                Timber.e(e, "Failed to create tag '$tagName'")
            }
        }
    }
    
    /**
     * Cleanup unused tags
     */
    fun cleanupUnusedTags() {
        viewModelScope.launch {
            try {
                tagRepository.cleanupUnusedTags()
                _uiState.update { it.copy(message = "Unused tags cleaned up successfully") }
                Timber.d("Cleaned up unused tags")
            } catch (e: Exception) {
                _uiState.update { it.copy(error = "Failed to cleanup unused tags: ${e.message}") }
                Timber.e(e, "Failed to cleanup unused tags")
            }
        }
    }
    
    /**
     * Clear any error
     */
    fun clearError() {
        _uiState.update { it.copy(error = null) }
    }
    
    /**
     * Clear filtered notes and selected tags
     */
    fun clearFilters() {
        // Resets the results, the selected tags and the AND flag together, so no stale criteria
        // remain.
        _uiState.update { 
            it.copy(
                filteredNotes = emptyList(),
                selectedFilterTags = emptyList(),
                useAndFiltering = false
            )
        }
    }
    
    /**
     * Clear any message
     */
    fun clearMessage() {
        _uiState.update { it.copy(message = null) }
    }
    
    /**
     * Decline an auto-tag suggestion
     */
    fun declineAutoTag(noteId: String, tag: Tag) {
        // Only the in-memory map changes; the repository is not called. It uses the same per-note
        // filtering as acceptAutoTag.
        _autoTagSuggestions.update { currentSuggestions ->
            val noteSuggestions = currentSuggestions[noteId]?.filter { it.id != tag.id } ?: emptyList()
            currentSuggestions + (noteId to noteSuggestions)
        }
        Timber.d("Declined auto-tag '${tag.name}' for note $noteId")
    }
    
    /**
     * Delete a tag completely
     */
    fun deleteTag(tag: Tag) {
        viewModelScope.launch {
            try {
                tagRepository.deleteTag(tag.id)
                _uiState.update { it.copy(message = "Tag '${tag.name}' deleted successfully") }
                Timber.d("Deleted tag '${tag.name}'")
            } catch (e: Exception) {
                _uiState.update { it.copy(error = "Failed to delete tag: ${e.message}") }
                Timber.e(e, "Failed to delete tag '${tag.name}'")
            }
        }
    }
    
    /**
     * Filter notes by tags
     */
    fun filterNotesByTags(selectedTags: List<Tag>, useAndOperation: Boolean = false) {
        // An empty selection clears only filteredNotes. selectedFilterTags and useAndFiltering
        // keep their earlier values.
        if (selectedTags.isEmpty()) {
            _uiState.update { it.copy(filteredNotes = emptyList()) }
            return
        }
        
        viewModelScope.launch {
            try {
                val tagIds = selectedTags.map { it.id }
                val notes = tagRepository.getNotesWithTags(tagIds, useAndOperation)
                
                // Results and criteria are stored together, and only after the query succeeds. On
                // failure the previous filter stays on screen.
                _uiState.update { 
                    it.copy(
                        filteredNotes = notes,
                        selectedFilterTags = selectedTags,
                        useAndFiltering = useAndOperation
                    ) 
                }
                
                Timber.d("Filtered ${notes.size} notes by ${selectedTags.size} tags (${if (useAndOperation) "AND" else "OR"})")
            } catch (e: Exception) {
                _uiState.update { it.copy(error = "Failed to filter notes: ${e.message}") }
                Timber.e(e, "Failed to filter notes by tags")
            }
        }
    }
    
    /**
     * Generate auto-tag suggestions for a note
     */
    fun generateAutoTags(noteId: String, content: String) {
        viewModelScope.launch {
            try {
                // The flag is set inside the coroutine, and both the success and failure branches
                // set it back to false.
                _uiState.update { it.copy(isGeneratingAutoTags = true) }
                
                val suggestions = tagRepository.generateAutoTagsForNote(noteId, content)
                // Replaces any earlier suggestions for this note rather than merging with them.
                _autoTagSuggestions.update { currentSuggestions ->
                    currentSuggestions + (noteId to suggestions)
                }
                
                _uiState.update { 
                    it.copy(
                        isGeneratingAutoTags = false,
                        message = "Generated ${suggestions.size} tag suggestions"
                    ) 
                }
                
                Timber.d("Generated ${suggestions.size} auto-tags for note $noteId")
                
            } catch (e: Exception) {
                _uiState.update { 
                    it.copy(
                        isGeneratingAutoTags = false,
                        error = "Failed to generate auto-tags: ${e.message}"
                    ) 
                }
                Timber.e(e, "Failed to generate auto-tags for note $noteId")
            }
        }
    }
    
    /**
     * Get auto-tag suggestions for a note
     */
    fun getAutoTagSuggestions(noteId: String): List<Tag> {
        // Returns a one-time snapshot; collect autoTagSuggestions to see later changes.
        return _autoTagSuggestions.value[noteId] ?: emptyList()
    }
    
    /**
     * Load most used tags
     */
    fun getMostUsedTags(limit: Int = 10) {
        viewModelScope.launch {
            try {
                // On failure the error is only logged, mostUsedTags keeps its previous value and
                // no error is shown to the user.
                val tags = tagRepository.getMostUsedTags(limit)
                _uiState.update { it.copy(mostUsedTags = tags) }
                
            } catch (e: Exception) {
                Timber.e(e, "Failed to load most used tags")
            }
        }
    }
    
    /**
     * Load recently used tags
     */
    fun getRecentlyUsedTags(limit: Int = 5) {
        viewModelScope.launch {
            try {
                // Failures here are handled the same way: logged only, with recentlyUsedTags left
                // unchanged.
                val tags = tagRepository.getRecentlyUsedTags(limit)
                _uiState.update { it.copy(recentlyUsedTags = tags) }
                
            } catch (e: Exception) {
                Timber.e(e, "Failed to load recently used tags")
            }
        }
    }
    
    /**
     * Get tags for a specific note (from cached state)
     */
    fun getTagsForNote(noteId: String): List<Tag> {
        // Reads the map built by loadNotesWithTags, so a change the repository has not yet emitted
        // will not appear.
        return _noteTagsState.value[noteId] ?: emptyList()
    }
    
    /**
     * Remove a tag from a note
     */
    fun removeTagFromNote(noteId: String, tag: Tag) {
        viewModelScope.launch {
            try {
                tagRepository.removeTagFromNote(noteId, tag.id)
                _uiState.update { it.copy(message = "Tag '${tag.name}' removed successfully") }
                Timber.d("Removed tag '${tag.name}' from note $noteId")
            } catch (e: Exception) {
                _uiState.update { it.copy(error = "Failed to remove tag: ${e.message}") }
                Timber.e(e, "Failed to remove tag '${tag.name}' from note $noteId")
            }
        }
    }
    
    /**
     * Search for tags by name
     */
    fun searchTags(query: String) {
        viewModelScope.launch {
            try {
                // Failures are only logged, and tagSearchResults keeps its previous results.
                val tags = tagRepository.searchTags(query)
                _uiState.update { it.copy(tagSearchResults = tags) }
                
            } catch (e: Exception) {
                Timber.e(e, "Failed to search tags")
            }
        }
    }
    
    /**
     * Update tags for a note
     */
    fun updateNoteTags(noteId: String, tags: List<Tag>) {
        viewModelScope.launch {
            try {
                // The repository receives tag names, not ids, for this update.
                val tagNames = tags.map { it.name }
                tagRepository.updateNoteTags(noteId, tagNames)
                
                _uiState.update { it.copy(message = "Note tags updated successfully") }
                Timber.d("Updated tags for note $noteId: ${tagNames.joinToString()}")
                
            } catch (e: Exception) {
                _uiState.update { it.copy(error = "Failed to update note tags: ${e.message}") }
                Timber.e(e, "Failed to update tags for note $noteId")
            }
        }
    }
    
    /**
     * Update a tag
     */
    fun updateTag(tag: Tag) {
        viewModelScope.launch {
            try {
                // Writes the whole Tag object as given, so every field the caller passes is
                // stored, not only the one that changed.
                tagRepository.updateTag(tag)
                _uiState.update { it.copy(message = "Tag '${tag.name}' updated successfully") }
                Timber.d("Updated tag '${tag.name}'")
            } catch (e: Exception) {
                _uiState.update { it.copy(error = "Failed to update tag: ${e.message}") }
                Timber.e(e, "Failed to update tag '${tag.name}'")
            }
        }
    }
}

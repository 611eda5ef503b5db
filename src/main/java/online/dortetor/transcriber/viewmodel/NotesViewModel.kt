/*
 * Holds the notes-list state for the UI. Repository notes, the search query, the saved sort
 * preferences and a refresh counter feed one combined flow. That flow searches and sorts the notes
 * into notes, and clears isLoading in uiState after each result. Other actions either write to
 * those inputs or launch repository calls, and report errors or messages through uiState.
 */
package online.dortetor.transcriber.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.data.repository.NoteRepository
import online.dortetor.transcriber.ui.notes.NoteSortingManager
import online.dortetor.transcriber.ui.notes.SortPreferences
import online.dortetor.transcriber.ui.notes.SortPreferencesManager

/**
 * State of the notes list: the stored notes, narrowed by the search query and sorted by the saved
 * sort preferences.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class NotesViewModel(
    private val noteRepository: NoteRepository,
    private val sortPreferencesManager: SortPreferencesManager
) : ViewModel() {

    /**
     * The sorter is owned by this ViewModel and is used only inside the notes pipeline.
     */
    private val sortingManager = NoteSortingManager()

    /**
     * Loading starts as true and stays so until the first list comes out of the notes pipeline.
     */
    private val _uiState = MutableStateFlow(NotesUiState(isLoading = true))
    val uiState: StateFlow<NotesUiState> = _uiState.asStateFlow()

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    // Bumped by refreshNotes so the search runs again on unchanged inputs.
    private val refreshCount = MutableStateFlow(0)

    /**
     * Until the manager emits, the default SortPreferences() is used, so combine is not held back
     * waiting for it.
     */
    val sortPreferences: StateFlow<SortPreferences> = sortPreferencesManager.sortPreferencesFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, SortPreferences())

    /**
     * combine emits once every source has a value. The query, preferences and counter start with
     * values, so the first list waits only on the repository. mapLatest cancels a running search
     * when any input changes, so with fast typing only the last query's results get sorted. A
     * blank query such as "  " skips the search and uses the full list.
     */
    val notes: StateFlow<List<Note>> = combine(
        noteRepository.getAllNotes(),
        _searchQuery,
        sortPreferences,
        refreshCount
    ) { allNotes, query, preferences, _ -> Triple(allNotes, query, preferences) }
        .mapLatest { (allNotes, query, preferences) ->
            val found = if (query.isBlank()) allNotes else noteRepository.searchNotes(query)
            sortingManager.sortNotes(found, preferences)
        }
        .onEach { _uiState.update { it.copy(isLoading = false) } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Setting the query re-runs the pipeline. A repeat of the same value emits nothing, because
     * StateFlow drops equal values.
     */
    fun searchNotes(query: String) {
        _searchQuery.value = query
    }

    fun clearSearch() {
        _searchQuery.value = ""
    }

    /**
     * The counter gets a new value each time, so combine emits even when nothing else changed. The
     * pipeline's onEach then sets isLoading back to false.
     */
    fun refreshNotes() {
        _uiState.update { it.copy(isLoading = true) }
        refreshCount.value++
    }

    /**
     * Only saves the preferences; notes picks them up when sortPreferencesFlow emits them.
     */
    fun updateSortPreferences(preferences: SortPreferences) {
        viewModelScope.launch { sortPreferencesManager.saveSortPreferences(preferences) }
    }

    /**
     * A failure puts its message into error. A success leaves uiState untouched, and the list
     * changes only if the repository's notes flow emits again.
     */
    fun deleteNote(note: Note) {
        viewModelScope.launch {
            noteRepository.deleteNote(note).onFailure { e ->
                _uiState.update { it.copy(error = e.message) }
            }
        }
    }

    /**
     * On success the count goes into a fixed English message, so 5 becomes "5 notes deleted".
     */
    fun deleteAllNotes() {
        viewModelScope.launch {
            noteRepository.deleteAllNotes()
                .onSuccess { count -> _uiState.update { it.copy(message = "$count notes deleted") } }
                .onFailure { e -> _uiState.update { it.copy(error = e.message) } }
        }
    }

    /**
     * error and message are separate fields, so clearing one leaves the other set.
     */
    fun clearError() {
        _uiState.update { it.copy(error = null) }
    }

    /**
     * Clearing sets message to null and leaves error and isLoading as they are.
     */
    fun clearMessage() {
        _uiState.update { it.copy(message = null) }
    }
}

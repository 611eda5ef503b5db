package online.dortetor.transcriber.ui.session

import android.app.Application
import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.data.repository.NoteRepository
import online.dortetor.transcriber.storage.getDataStore
import timber.log.Timber

/**
 * ViewModel for managing session choice state and note selection functionality.
 *
 * - StateFlow for reactive state management
 * - Separate UI state for loading, errors, and domain state
 * - DataStore integration for preference persistence
 * - Repository for data access
 */
class SessionChoiceViewModel(
    application: Application,
    private val noteRepository: NoteRepository
) : AndroidViewModel(application) {

    private val context: Context = application.applicationContext
    private val dataStore: DataStore<Preferences> = getDataStore(context)

    // UI state for loading, errors, and dialogs
    private val _uiState = MutableStateFlow(SessionChoiceUiState())
    val uiState: StateFlow<SessionChoiceUiState> = _uiState.asStateFlow()

    /**
     * Current session mode preference from DataStore.
     * Defaults to NEW_NOTE if no preference is stored.
     */
    val sessionMode: StateFlow<SessionMode> = dataStore.data
        .map { preferences ->
            val modeString = preferences[SESSION_MODE_KEY] ?: SessionMode.NEW_NOTE.name
            // valueOf throws for any stored string that no longer matches a constant name.
            try {
                SessionMode.valueOf(modeString)
            } catch (e: IllegalArgumentException) {
                SessionMode.NEW_NOTE // Fallback to default
            }
        }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = SessionMode.NEW_NOTE
        )

    /**
     * Currently selected note ID for append mode.
     * Null when no note is selected.
     */
    private val selectedNoteId: StateFlow<String?> = dataStore.data
        .map { preferences -> preferences[SELECTED_NOTE_ID_KEY] }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = null
        )

    // List of recent notes loaded from repository
    private val _recentNotes = MutableStateFlow<List<NotePreview>>(emptyList())
    val recentNotes: StateFlow<List<NotePreview>> = _recentNotes.asStateFlow()

    // Collector started by the latest loadRecentNotes call
    private var loadNotesJob: Job? = null

    /**
     * Currently selected note preview for UI display.
     * Automatically updates when selectedNoteId changes.
     */
    val selectedNote: StateFlow<NotePreview?> = combine(
        selectedNoteId,
        _recentNotes
    ) { noteId, notes ->
        if (noteId == null) return@combine null
        // Only the ten newest notes are searched, so a stored id for an older note yields null
        // here even when that note still exists.
        notes.find { it.id == noteId }
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = null
    )

    private companion object {
        // These names are the persisted keys; renaming one makes previously stored values
        // unreadable.
        val SESSION_MODE_KEY = stringPreferencesKey("session_mode")
        val SELECTED_NOTE_ID_KEY = stringPreferencesKey("selected_note_id")

        // Maximum number of recent notes to display
        const val MAX_RECENT_NOTES = 10
    }

    init {
        // Load recent notes and validate selected note
        loadRecentNotes()
        // This collector never ends while viewModelScope lives, so it keeps sessionMode,
        // selectedNote and selectedNoteId subscribed and their WhileSubscribed timeouts never
        // expire.
        observeSelectedNoteValidation()
    }

    /**
     * Load recent notes from repository with error handling.
     * Automatically updates UI state with loading status and errors.
     */
    private fun loadRecentNotes() {
        loadNotesJob?.cancel()
        loadNotesJob = viewModelScope.launch {
            try {
                // The catch operator handles failures from the repository flow only. Exceptions
                // thrown inside collect reach the outer try instead.
                noteRepository.getAllNotes()
                    .catch { exception ->
                        Timber.e(exception, "Error loading recent notes")
                        _uiState.update { it.copy(isLoading = false, error = "Failed to load notes: ${exception.message}") }
                    }
                    .collect { notes ->
                        // Convert to previews, newest first, limited in count
                        _recentNotes.value = notes
                            .sortedByDescending { it.timestamp }
                            .take(MAX_RECENT_NOTES)
                            .map { note -> note.toPreview() }

                        // Clear loading state and any previous errors
                        _uiState.update { it.copy(isLoading = false, error = null) }
                    }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Timber.e(e, "Error setting up notes observation")
                _uiState.update { it.copy(isLoading = false, error = "Error loading notes: ${e.message}") }
            }
        }
    }

    /**
     * Observe changes and validate that the selected note still exists.
     * Publishes the validation result to the UI state.
     */
    private fun observeSelectedNoteValidation() {
        viewModelScope.launch {
            // In APPEND_TO_EXISTING this is false when nothing is selected or the selected id is
            // outside the current recent list.
            combine(sessionMode, selectedNote, _recentNotes) { mode, selected, notes ->
                when (mode) {
                    SessionMode.NEW_NOTE -> true
                    // In append mode a selected note must exist in the current notes list
                    SessionMode.APPEND_TO_EXISTING -> selected != null && notes.any { it.id == selected.id }
                }
            }.collect { isValid ->
                // Update UI state to reflect validation result
                _uiState.update { currentState ->
                    currentState.copy(isSelectedNoteValid = isValid)
                }
            }
        }
    }

    /**
     * Set the session mode to either NEW_NOTE or APPEND_TO_EXISTING.
     * Updates persistent storage through DataStore.
     */
    fun setSessionMode(mode: SessionMode) {
        viewModelScope.launch {
            try {
                dataStore.edit { preferences ->
                    preferences[SESSION_MODE_KEY] = mode.name
                }

                // When switching to NEW_NOTE mode, clear any selected note
                if (mode == SessionMode.NEW_NOTE) {
                    // The mode write and the id removal are two separate DataStore edits in
                    // separate coroutines, so observers can briefly see NEW_NOTE alongside the old
                    // id.
                    clearSelectedNote()
                }

                Timber.d("Session mode set to: $mode")
            } catch (e: Exception) {
                Timber.e(e, "Error setting session mode")
                _uiState.update { it.copy(error = "Failed to save session mode: ${e.message}") }
            }
        }
    }

    /**
     * Select a note for append mode.
     */
    fun selectNote(notePreview: NotePreview) {
        viewModelScope.launch {
            try {
                dataStore.edit { preferences ->
                    preferences[SELECTED_NOTE_ID_KEY] = notePreview.id
                }
                Timber.d("Note selected: ${notePreview.id}")
            } catch (e: Exception) {
                Timber.e(e, "Error selecting note")
                _uiState.update { it.copy(error = "Failed to select note: ${e.message}") }
            }
        }
    }

    /**
     * Clear any selected note.
     */
    fun clearSelectedNote() {
        viewModelScope.launch {
            try {
                dataStore.edit { preferences ->
                    preferences.remove(SELECTED_NOTE_ID_KEY)
                }
                Timber.d("Selected note cleared")
            } catch (e: Exception) {
                Timber.e(e, "Error clearing selected note")
                _uiState.update { it.copy(error = "Failed to clear selected note: ${e.message}") }
            }
        }
    }

    /**
     * Mark the state as loading and reload the list of recent notes.
     */
    fun refreshNotes() {
        // The flag is set here and cleared by the first list emitted from the repository, or by
        // either catch in loadRecentNotes.
        _uiState.update { it.copy(isLoading = true) }
        loadRecentNotes()
    }

    /**
     * Clear current error state.
     * Useful for dismissing error messages.
     */
    fun clearError() {
        _uiState.update { it.copy(error = null) }
    }

    /**
     * Update dialog state for managing modal dialogs.
     */
    fun setDialogState(state: SessionDialogState) {
        _uiState.update { it.copy(dialogState = state) }
    }

    /**
     * Get the currently selected note's full content for appending.
     * Returns null if no note is selected or it could not be retrieved.
     */
    suspend fun getSelectedNoteForAppending(): Note? {
        // Reads the cached value rather than DataStore, so this is null until the first
        // preferences read arrives. The collector started in init keeps it current for the
        // ViewModel's lifetime.
        val selectedId = selectedNoteId.value ?: return null

        return try {
            // Looks the id up in the repository, not in the recent list, so it can return a note
            // that selectedNote shows as null.
            noteRepository.getNoteById(selectedId)
        } catch (e: Exception) {
            Timber.e(e, "Error retrieving note for appending: $selectedId")
            null
        }
    }
}

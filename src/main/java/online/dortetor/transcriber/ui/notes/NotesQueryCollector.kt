/*
 * Turns each emitted triple of notes, sort preferences and search query into list state. It
 * filters by query, then sorts and builds section headers through sortingManager, and resets
 * pagination to the first page. The work runs in a coroutine launched on scope, so emit returns
 * before it finishes. performanceState is stepped through loading progress values along the way
 * and ends either with the new counts or an error message.
 */
package online.dortetor.transcriber.ui.notes

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import online.dortetor.transcriber.data.entity.Note
import timber.log.Timber

/**
 * FlowCollector for notes query results
 */
class NotesQueryCollector(
    private val scope: CoroutineScope,
    private val sortingManager: NoteSortingManager,
    private val enableSectionHeaders: Boolean,
    private val paginationConfig: PaginationConfig,
    private val performanceState: MutableState<NoteListPerformanceState>,
    private val allNotes: MutableState<List<Note>>,
    private val filteredNotes: MutableState<List<Note>>,
    private val sectionHeaders: MutableState<List<SectionHeader>>,
    private val currentPage: MutableIntState,
    private val displayedNotes: MutableState<List<Note>>
) : FlowCollector<Triple<List<Note>, SortPreferences, String>> {
    
    override suspend fun emit(value: Triple<List<Note>, SortPreferences, String>) {
        val (notes, sortPrefs, searchQuery) = value
        // Processing is launched rather than awaited, so emit suspends only long enough to start
        // the job. Failures are caught inside the job and reported through performanceState.error.
        scope.launch {
            try {
                performanceState.value = performanceState.value.copy(
                    isLoading = true,
                    loadingProgress = 0f
                )
                
                // Apply search filter
                val filtered = if (searchQuery.isBlank()) {
                    notes
                } else {
                    // The match ignores case and looks for the query anywhere in enhancedText when
                    // it is present, otherwise in transcribedText. A note that has enhanced text
                    // is never matched on its transcribed text. A blank or all-whitespace query
                    // keeps every note.
                    notes.filter { note ->
                        (note.enhancedText ?: note.transcribedText)
                            .lowercase()
                            .contains(searchQuery.lowercase())
                    }
                }
                
                performanceState.value = performanceState.value.copy(loadingProgress = 0.3f)
                
                // Apply sorting
                val sorted = sortingManager.sortNotes(filtered, sortPrefs)
                
                performanceState.value = performanceState.value.copy(loadingProgress = 0.6f)
                
                // Create section headers if enabled
                val headers = if (enableSectionHeaders) {
                    sortingManager.createSectionHeaders(sorted, sortPrefs)
                } else {
                    emptyList()
                }
                
                performanceState.value = performanceState.value.copy(loadingProgress = 0.8f)
                
                // Update state
                allNotes.value = notes
                filteredNotes.value = sorted
                sectionHeaders.value = headers
                // Each new result restarts pagination at page zero and drops any pages loaded by
                // scrolling.
                currentPage.intValue = 0
                
                // Load first page
                val pageSize = paginationConfig.pageSize
                // Example: pageSize 20 with 45 sorted notes shows 20 of them; with 7 sorted notes
                // all 7 are shown.
                val initialNotes = sorted.take(minOf(pageSize, sorted.size))
                displayedNotes.value = initialNotes
                
                performanceState.value = performanceState.value.copy(
                    displayedNotes = displayedNotes.value.size,
                    hasMore = initialNotes.size < sorted.size
                )
                
                // totalNotes counts notes before the search filter.
                performanceState.value = performanceState.value.copy(
                    isLoading = false,
                    loadingProgress = 1f,
                    totalNotes = notes.size,
                    displayedNotes = displayedNotes.value.size,
                    hasMore = sorted.size > pageSize,
                    error = null
                )
                
            } catch (e: Exception) {
                Timber.e(e, "Error processing notes")
                // On failure isLoading is cleared and the exception message is stored. The list
                // states keep their previous values, because they are assigned only after
                // filtering, sorting and header creation succeed.
                performanceState.value = performanceState.value.copy(
                    isLoading = false,
                    error = "Failed to load notes: ${e.message}"
                )
            }
        }
    }
}

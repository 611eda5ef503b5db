/*
 * Describes the note list's loading state: progress, total and displayed counts, whether more
 * remain, and an optional error message.
 */
package online.dortetor.transcriber.ui.notes

data class NoteListPerformanceState(
    val isLoading: Boolean = false,
    val loadingProgress: Float = 0f,
    val totalNotes: Int = 0,
    val displayedNotes: Int = 0,
    val hasMore: Boolean = false,
    val error: String? = null
)

/*
 * Loading flag plus optional error and message texts; null means no text.
 */
package online.dortetor.transcriber.viewmodel

data class NotesUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val message: String? = null
)

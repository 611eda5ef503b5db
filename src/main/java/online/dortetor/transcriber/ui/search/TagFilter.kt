package online.dortetor.transcriber.ui.search

/**
 * Filtr tagów
 */
data class TagFilter(
    val selectedTags: List<String>,
    val useAndOperation: Boolean = false,
)

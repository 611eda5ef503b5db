package online.dortetor.transcriber.ui.notes

/**
 * Enhanced sort preferences with advanced options
 */
data class SortPreferences(
    val criteria: SortCriteria = SortCriteria.CREATED_DESC,
    val groupByCategory: Boolean = false,
    val showEmptyCategories: Boolean = false
)

/*
 * Lists the sort orders users can pick, each with a display label and description.
 * SortPreferencesManager persists the chosen constant by its enum name, so renaming a constant
 * makes saved choices fall back to CREATED_DESC.
 */
package online.dortetor.transcriber.ui.notes

/**
 * Advanced sorting options
 */
enum class SortCriteria(
    val displayName: String,
    val description: String
) {
    CREATED_DESC("Newest First", "Sort by creation date (newest first)"),
    CREATED_ASC("Oldest First", "Sort by creation date (oldest first)"),
    UPDATED_DESC("Recently Updated", "Sort by last modified date"),
    UPDATED_ASC("Least Recently Updated", "Sort by last modified date (oldest first)"),
    TITLE_ASC("Title A-Z", "Sort alphabetically by title"),
    TITLE_DESC("Title Z-A", "Sort alphabetically by title (reverse)"),
    WORD_COUNT_DESC("Most Words", "Sort by word count (highest first)"),
    WORD_COUNT_ASC("Least Words", "Sort by word count (lowest first)"),
    DURATION_DESC("Longest Recording", "Sort by recording duration (longest first)"),
    DURATION_ASC("Shortest Recording", "Sort by recording duration (shortest first)"),
    /**
     * Only constant without a paired opposite direction.
     */
    CATEGORY("By Category", "Group by note category")
}

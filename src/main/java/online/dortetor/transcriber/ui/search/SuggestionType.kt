package online.dortetor.transcriber.ui.search

/**
 * Represents different types of search suggestions.
 */

enum class SuggestionType {
    /**
     * Declaration order does not set priority; sortSuggestions ranks types explicitly.
     */
    RECENT,    // Recently used queries
    POPULAR,   // Popular queries based on frequency
    SUGGESTED  // Related terms found in existing notes
}

package online.dortetor.transcriber.sharing

/**
 * Type of smart suggestion
 */
enum class SuggestionType {
    /**
     * Records which kind of signal produced a SmartSuggestion.
     */
    CONTENT_BASED,
    USAGE_PATTERN,
    CONTEXTUAL,
    MANUAL_PREFERENCE
}

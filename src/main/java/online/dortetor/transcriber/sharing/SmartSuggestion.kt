package online.dortetor.transcriber.sharing

/**
 * A smart platform suggestion with context and reasoning
 */
data class SmartSuggestion(
    val appInfo: AppInfo,
    val score: Double,
    val reason: String,
    val suggestionType: SuggestionType
)

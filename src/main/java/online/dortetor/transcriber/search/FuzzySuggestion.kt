package online.dortetor.transcriber.search

/**
 * FuzzySuggestion represents suggested corrections or alternatives
 */
data class FuzzySuggestion(
    val originalQuery: String,
    val suggestedTerm: String,
    val distance: Int,
    val similarity: Float,
    val type: SuggestionType
)

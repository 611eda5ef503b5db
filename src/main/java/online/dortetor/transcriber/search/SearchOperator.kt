package online.dortetor.transcriber.search

/**
 * One parsed piece of a search query (see QueryParser): its kind and its text.
 */
data class SearchOperator(
    val type: OperatorType,
    val value: String
)

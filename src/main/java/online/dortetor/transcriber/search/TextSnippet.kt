package online.dortetor.transcriber.search

/**
 * Text snippet data class
 */
data class TextSnippet(
    val text: String,
    val startIndex: Int,
    val endIndex: Int,
    val fieldType: SearchFieldType,
    val matchPositions: List<IntRange> // positions of matches within the snippet
)

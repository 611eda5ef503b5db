package online.dortetor.transcriber.ui.notes

/**
 * Two display strings; as a data class, equality compares both.
 */
data class LanguageInfo(
    val flag: String,
    val name: String
)

package online.dortetor.transcriber.ui.notes

/**
 * Section header data class for organized display
 */
data class SectionHeader(
    val id: String,
    val title: String,
    val subtitle: String,
    val type: SectionType
)

package online.dortetor.transcriber.mlkit

/**
 * Represents a detected action item in the transcribed text.
 */
data class ActionItem(
    val text: String,
    val type: ActionType,
    val priority: ActionPriority,
    val hasDeadline: Boolean
)

package online.dortetor.transcriber.mlkit

/**
 * Types of action items that can be detected in text.
 */
enum class ActionType {
    /**
     * Ordinals follow declaration order; reordering changes sorting and ordinal-based storage.
     */
    REQUEST,        // User request or action needed
    FOLLOW_UP,      // Follow-up task
    REVIEW,         // Review or approval task
    MEETING,        // Meeting or appointment
    TASK,           // General task or todo
    REMINDER,       // Reminder or deadline
    OTHER           // Other action items
}

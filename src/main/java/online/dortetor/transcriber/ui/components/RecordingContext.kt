package online.dortetor.transcriber.ui.components

/**
 * Enum defining all possible contexts from which recording can be initiated.
 */
enum class RecordingContext {
    /** Landing page with no notes (empty state) */
    EMPTY_NOTES_LIST,
    
    /** Landing page with notes listed */
    NOTES_LIST,
    
    /** Inside a note's detail view */
    NOTE_DETAIL,
    
    /** During note editing/writing */
    NOTE_EDIT
}

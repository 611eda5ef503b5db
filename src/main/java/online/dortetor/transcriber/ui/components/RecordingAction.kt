package online.dortetor.transcriber.ui.components

/**
 * Enum defining all possible recording post-actions.
 */
enum class RecordingAction {
    /** Record new sound as standalone note */
    NEW_NOTE,
    
    /** Create new empty note and open for writing */
    WRITE_NEW_NOTE,
    
    /** Append transcription to currently open note */
    APPEND_TO_CURRENT,
    
    /** Import audio file */
    IMPORT_AUDIO,
    
    /** Import video file */
    IMPORT_VIDEO,
    
    /** Import photos */
    IMPORT_IMAGES
}

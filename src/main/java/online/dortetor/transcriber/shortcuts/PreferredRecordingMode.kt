package online.dortetor.transcriber.shortcuts

/**
 * User's preferred recording mode
 */
enum class PreferredRecordingMode {
    /**
     * Persisted by name, so renaming a constant makes saved values fall back to NEW_NOTE.
     */
    NEW_NOTE,
    QUICK_RECORD
}

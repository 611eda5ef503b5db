package online.dortetor.transcriber.search

/**
 * Types of searchable fields
 */
enum class SearchFieldType {
    /**
     * Constant order fixes each value's ordinal, so reordering changes ordinals.
     */
    TRANSCRIBED_TEXT,
    ENHANCED_TEXT,
    METADATA,
    FILENAME,
    LANGUAGE,
    TIMESTAMP
}

package online.dortetor.transcriber.sharing

/**
 * Content type classification for formatting decisions
 */
enum class ContentType {
    /**
     * GENERAL has no branch in getFormatter. It gets PlainTextFormatter unless the platform picks
     * one.
     */
    TECHNICAL,
    CREATIVE,
    SOCIAL,
    EMAIL,
    GENERAL
}

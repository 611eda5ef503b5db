package online.dortetor.transcriber.sharing

/**
 * Platform type enum for conditional formatter selection
 */
enum class PlatformType {
    DEVELOPER_TOOLS,
    SOCIAL_MEDIA,
    EMAIL,
    MESSAGING,
    DOCUMENTS,
    /**
     * Fallback when a package matches neither the exact map nor any heuristic.
     */
    GENERAL
}

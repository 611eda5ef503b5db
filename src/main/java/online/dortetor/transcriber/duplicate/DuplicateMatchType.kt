package online.dortetor.transcriber.duplicate

/**
 * Type of duplicate match detected
 */
enum class DuplicateMatchType {
    /**
     * Declared from strongest to weakest, so ordinal order follows match strength.
     */
    HIGH_SIMILARITY,      // very likely duplicate
    MODERATE_SIMILARITY,  // probable duplicate
    LOW_SIMILARITY        // possible duplicate
}

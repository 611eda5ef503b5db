package online.dortetor.transcriber.data.entity

/**
 * Enum for transcription change types
 */
enum class ChangeType {
    CREATED,
    EDITED,
    ENHANCED,
    TAGGED,
    RESTORED,
    BATCH_EDIT;

    /**
     * Returns the constant's name
     */
    override fun toString(): String {
        // Returning name keeps fromString(toString()) a round trip for every constant.
        return name
    }

    companion object {
        /**
         * Looks up a constant by name, falling back to EDITED
         */
        fun fromString(value: String): ChangeType {
            // Unlike valueOf, an unknown or differently cased value never throws. "created" or an
            // empty string yields EDITED.
            return values().find { it.name == value } ?: EDITED
        }
    }
}

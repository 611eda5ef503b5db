package online.dortetor.transcriber.ui.notes

/**
 * Section type enum
 */
enum class SectionType {
    /**
     * Declaration order fixes ordinal and compareTo; reordering entries changes both.
     */
    CATEGORY,
    DATE,
    CUSTOM
}

package online.dortetor.transcriber.shortcuts

/**
 * Shortcut actions that can be handled
 */
enum class ShortcutAction {
    /**
     * Returned by handleShortcutIntent, where null means no recognised shortcut.
     */
    QUICK_RECORD,
    NEW_NOTE
}

package online.dortetor.transcriber.shortcuts

/**
 * Shortcuts tracking configuration
 */
data class AndroidShortcutConfig(
    val shortcutUsageCount: Int = 0,
    val lastUsedTimestamp: Long = 0L,
    val preferredRecordingMode: PreferredRecordingMode = PreferredRecordingMode.NEW_NOTE
)

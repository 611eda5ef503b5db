package online.dortetor.transcriber.backup

/**
 * Backup metadata
 */
data class BackupMetadata(
    val version: Int,
    val createdAt: Long,
    val appVersion: String,
    val deviceInfo: String,
    val totalNotes: Int,
    val totalTags: Int,
    val totalHistoryEntries: Int,
    val checksum: String
)

/*
 * Restore outcome: success with backup metadata plus counts of restored notes, tags and history
 * entries, or an error message.
 */
package online.dortetor.transcriber.backup

/**
 * Результат восстановления
 */
sealed class RestoreResult {
    data class Success(
        val metadata: BackupMetadata,
        val restoredNotes: Int,
        val restoredTags: Int,
        val restoredHistory: Int
    ) : RestoreResult()
    
    data class Error(val message: String) : RestoreResult()
}

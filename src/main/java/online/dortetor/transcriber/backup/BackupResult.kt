/*
 * Reports a backup outcome: either a file with its metadata, or an error message.
 */
package online.dortetor.transcriber.backup

import java.io.File

/**
 * Backup result
 */
sealed class BackupResult {
    data class Success(val file: File, val metadata: BackupMetadata) : BackupResult()
    data class Error(val message: String) : BackupResult()
}

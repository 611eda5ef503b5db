/*
 * Mirrors BackupMetadata field for field as a kotlinx.serialization type, so backup metadata can
 * be encoded and decoded. toBackupMetadata and fromBackupMetadata copy every field across
 * unchanged, in opposite directions.
 */
package online.dortetor.transcriber.backup

import kotlinx.serialization.Serializable

/**
 * Serializable версия метаданных
 */
@Serializable
internal data class SerializableBackupMetadata(
    val version: Int,
    val createdAt: Long,
    val appVersion: String,
    val deviceInfo: String,
    val totalNotes: Int,
    val totalTags: Int,
    val totalHistoryEntries: Int,
    val checksum: String
) {
    /**
     * A field added to BackupMetadata must also be added to this class and to both converters, or
     * it will not be carried through serialization.
     */
    fun toBackupMetadata(): BackupMetadata {
        return BackupMetadata(
            version = version,
            createdAt = createdAt,
            appVersion = appVersion,
            deviceInfo = deviceInfo,
            totalNotes = totalNotes,
            totalTags = totalTags,
            totalHistoryEntries = totalHistoryEntries,
            checksum = checksum
        )
    }
    
    companion object {
        /**
         * Built before encoding. Passing the result to toBackupMetadata gives back the same field
         * values.
         */
        fun fromBackupMetadata(metadata: BackupMetadata): SerializableBackupMetadata {
            return SerializableBackupMetadata(
                version = metadata.version,
                createdAt = metadata.createdAt,
                appVersion = metadata.appVersion,
                deviceInfo = metadata.deviceInfo,
                totalNotes = metadata.totalNotes,
                totalTags = metadata.totalTags,
                totalHistoryEntries = metadata.totalHistoryEntries,
                checksum = metadata.checksum
            )
        }
    }
}

/*
 * Creates and restores encrypted backups of the notes database, stored as a zip of JSON entries
 * inside a file encrypted by EncryptedFile under a Keystore master key. To back up, it reads
 * notes, tags, history and note-tag links from the DAOs and builds metadata with their counts.
 * Each list is converted to its Serializable mirror class and written as a named zip entry. To
 * restore, it decrypts the file once to check the metadata version, decrypts it again to collect
 * every list, compares checksums and replaces the tables in one Room transaction. The URI variants
 * copy bytes between the content resolver and a local file, and the public methods turn caught
 * exceptions into Error results.
 */
package online.dortetor.transcriber.backup

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.room.withTransaction
import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKey
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import online.dortetor.transcriber.data.database.SimpleVoxaNotesDatabase
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.data.entity.NoteHistory
import online.dortetor.transcriber.data.entity.NoteTagCrossRef
import online.dortetor.transcriber.data.entity.Tag
import timber.log.Timber

/**
 * Service for managing encrypted backup and restore operations
 */
@Singleton
class BackupRestoreService @Inject constructor(
    private val context: Context,
    private val database: SimpleVoxaNotesDatabase
) {
    
    /**
     * The entry names are the lookup keys on restore, and entries with unknown names are ignored
     * there, so renaming a constant makes older backups silently restore that list as empty.
     */
    companion object {
        private const val BACKUP_FILE_NAME = "echotype_backup"
        /**
         * Restore rejects only metadata with a higher version than this, so a file marked 2 is
         * refused while this value is 1, and files marked 1 or lower are accepted.
         */
        private const val BACKUP_VERSION = 1
        
        // Backup file structure
        private const val NOTES_FILE_NAME = "notes.json"
        private const val TAGS_FILE_NAME = "tags.json"
        private const val HISTORY_FILE_NAME = "history.json"
        private const val CROSS_REF_FILE_NAME = "note_tag_refs.json"
        private const val METADATA_FILE_NAME = "backup_metadata.json"
        
        // Encryption settings
        private const val ENCRYPTION_ALGORITHM = "AES/CBC/PKCS5Padding"
        private const val IV_LENGTH = 16
    }

    /**
     * Master key for encryption (using Android Keystore)
     */
    private val masterKey: MasterKey by lazy {
        // Built lazily on first encrypt or decrypt. Keystore keys cannot be exported, so a backup
        // made on another install fails decryption and the restore reports the decryption error.
        MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .setRequestStrongBoxBacked(true) // Use StrongBox if available
            .build()
    }

    /**
     * Create an encrypted backup of all app data
     */
    suspend fun createBackup(fileName: String? = null): BackupResult = withContext(Dispatchers.IO) {
        try {
            // The same instant feeds both the default file name and metadata.createdAt, so the two
            // always agree.
            val timestamp = System.currentTimeMillis()
            // The name (unless given: local time down to the second plus the .echobackup extension)
            // must not already exist on disk; EncryptedFile binds the ciphertext to it.
            val backupFileName = fileName ?: "${BACKUP_FILE_NAME}_${SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault()).format(Date(timestamp))}.echobackup"
            // The file goes in the app-specific "backups" directory, which callers reach through
            // the returned BackupResult.Success.file.
            val backupFile = File(context.getExternalFilesDir("backups"), backupFileName)
            
            // Ensure backup directory exists
            backupFile.parentFile?.mkdirs()
            
            // Collect all data
            val notes = database.noteDao().getAllNotes().first()
            val tags = database.tagDao().getAllTags().first()
            val history = withContext(Dispatchers.IO) {
                database.noteHistoryDao().getAllHistory()
            }
            // Note-tag links are read as a plain list, and restore relies on them to rebuild tag
            // assignments.
            val crossRefs = database.tagDao().getAllNoteTagCrossRefs()
            
            // Create metadata
            val metadata = BackupMetadata(
                version = BACKUP_VERSION,
                createdAt = timestamp,
                appVersion = getAppVersion(),
                deviceInfo = getDeviceInfo(),
                totalNotes = notes.size,
                totalTags = tags.size,
                totalHistoryEntries = history.size,
                checksum = ""
            )
            
            // Create encrypted backup using EncryptedFile
            createEncryptedBackupArchive(
                backupFile = backupFile,
                metadata = metadata,
                notes = notes,
                tags = tags,
                history = history,
                crossRefs = crossRefs
            )
            
            // The metadata returned here is the same object that was serialized, checksum field
            // included.
            BackupResult.Success(backupFile, metadata)
            
        } catch (e: Exception) {
            // Only the exception message reaches the caller; the stack trace goes to the log.
            Timber.e(e, "Failed to create backup")
            BackupResult.Error("Failed to create backup: ${e.message}")
        }
    }

    /**
     * Create a backup and write it to the given URI
     */
    suspend fun createBackupToUri(uri: Uri): BackupResult = withContext(Dispatchers.IO) {
        try {
            // createBackup already catches its own exceptions, so anything caught here comes from
            // the copy to the URI. It is encrypted under the document's name, as restoreFromUri reads it.
            val backupResult = createBackup(displayName(uri)?.let { File(it).name })
            
            // A failed createBackup is passed through unchanged, without touching the URI.
            if (backupResult is BackupResult.Success) {
                // Copy backup file to the provided URI
                try {
                    // The finally block deletes the local file even if the copy throws, so on
                    // success the returned file path no longer exists and callers must use the
                    // URI.
                    context.contentResolver.openOutputStream(uri)?.use { outputStream ->
                        FileInputStream(backupResult.file).use { inputStream ->
                            inputStream.copyTo(outputStream)
                        }
                    }
                } finally {
                    // Clean up temporary file
                    backupResult.file.delete()
                }
                
                backupResult
            } else {
                backupResult
            }
        } catch (e: Exception) {
            Timber.e(e, "Failed to create backup to URI")
            BackupResult.Error("Failed to create backup: ${e.message}")
        }
    }

    /**
     * Restore data from an encrypted backup file
     */
    suspend fun restoreFromBackup(backupFile: File): RestoreResult = withContext(Dispatchers.IO) {
        // Metadata is decrypted before the full data so that unreadable or newer-version files are
        // rejected before every entry is parsed, at the cost of two decryption passes over the
        // file.
        try {
            // Extract metadata first to validate backup
            val metadata = extractEncryptedBackupMetadata(backupFile)
                ?: return@withContext RestoreResult.Error("Invalid backup file format or decryption failed")
            
            // Validate backup version
            if (metadata.version > BACKUP_VERSION) {
                // Lower or equal versions fall through and are parsed with the current
                // serializers.
                return@withContext RestoreResult.Error("Backup was created with a newer version of the app. Please update the app to restore this backup.")
            }
            
            // Extract all data
            val backupData = extractEncryptedBackupData(backupFile)
                ?: return@withContext RestoreResult.Error("Failed to extract backup data or decryption failed")
            
            // Verify checksum
            val calculatedChecksum = calculateDataChecksum(backupData)
            // An empty stored checksum skips this check. Otherwise the lowercase hex SHA-256 from
            // calculateDataChecksum must match character for character.
            if (metadata.checksum.isNotEmpty() && calculatedChecksum != metadata.checksum) {
                return@withContext RestoreResult.Error("Backup file is corrupted or tampered with")
            }
            
            // Perform the actual restore
            performRestore(backupData)
            
            // The counts come from the decoded lists, not from the totals recorded in the
            // metadata.
            RestoreResult.Success(
                metadata = metadata,
                restoredNotes = backupData.notes.size,
                restoredTags = backupData.tags.size,
                restoredHistory = backupData.history.size
            )
            
        } catch (e: Exception) {
            // Any exception from performRestore lands here after the transaction has rolled back.
            Timber.e(e, "Failed to restore from backup")
            RestoreResult.Error("Failed to restore backup: ${e.message}")
        }
    }

    /**
     * Restore from a file selected by user (from SAF)
     */
    suspend fun restoreFromUri(uri: Uri): RestoreResult = withContext(Dispatchers.IO) {
        // EncryptedFile needs a real File, so the picked document is copied into cacheDir first.
        try {
            // Copy from URI to a temporary file of the document's name, the name the backup was
            // encrypted under
            val tempFile = File(context.cacheDir, displayName(uri)?.let { File(it).name } ?: "temp_restore_backup.echobackup")
            
            // The resolver's stream is copied byte for byte, so the ciphertext stays exactly as it
            // was written.
            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                FileOutputStream(tempFile).use { outputStream ->
                    inputStream.copyTo(outputStream)
                }
            }
            
            // Restore from temporary file
            val result = restoreFromBackup(tempFile)
            
            // Clean up
            tempFile.delete()
            
            // The temporary copy is deleted before the result is returned, whether the restore
            // succeeded or failed.
            result
        } catch (e: Exception) {
            Timber.e(e, "Failed to restore from URI")
            RestoreResult.Error("Failed to restore backup: ${e.message}")
        }
    }

    // =====================================
    // PRIVATE HELPER METHODS
    // =====================================

    /** The picked document's display name, if its provider gives one. */
    private fun displayName(uri: Uri): String? =
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            // The projection holds only DISPLAY_NAME, so column 0 is that name. The result is null
            // when the query returns no cursor or no row. Callers pass it through File(it).name to
            // drop any path part.
            if (it.moveToFirst()) it.getString(0) else null
        }

    /**
     * A missing versionName and a failed package lookup both produce "unknown", so metadata always
     * has a value.
     */
    private fun getAppVersion(): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.versionName ?: "unknown"
        } catch (e: Exception) {
            "unknown"
        }
    }

    /**
     * Manufacturer and model are joined with a single space; this goes only into the metadata.
     */
    private fun getDeviceInfo(): String {
        return "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}"
    }

    /**
     * Entries are written metadata first, then notes, tags, history and links, so the metadata
     * scan can stop at the first entry.
     */
    private fun createEncryptedBackupArchive(
        backupFile: File,
        metadata: BackupMetadata,
        notes: List<Note>,
        tags: List<Tag>,
        history: List<NoteHistory>,
        crossRefs: List<NoteTagCrossRef>
    ) {
        // Create encrypted file using Android Security Library
        val encryptedFile = EncryptedFile.Builder(
            context,
            backupFile,
            masterKey,
            EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
        ).build()
        
        // Both use blocks must finish: closing the ZipOutputStream writes the zip's central
        // directory and then closes the encrypted stream, which completes the ciphertext.
        encryptedFile.openFileOutput().use { outputStream ->
            ZipOutputStream(outputStream).use { zipStream ->
                // Add metadata
                val metadataJson = serializeMetadata(metadata)
                zipStream.putNextEntry(ZipEntry(METADATA_FILE_NAME))
                // Kotlin's toByteArray defaults to UTF-8, matching the String(bytes) decoding used
                // on restore.
                zipStream.write(metadataJson.toByteArray())
                zipStream.closeEntry()
                
                // Add notes
                val notesJson = serializeNotes(notes)
                zipStream.putNextEntry(ZipEntry(NOTES_FILE_NAME))
                zipStream.write(notesJson.toByteArray())
                zipStream.closeEntry()
                
                // Add tags
                val tagsJson = serializeTags(tags)
                zipStream.putNextEntry(ZipEntry(TAGS_FILE_NAME))
                zipStream.write(tagsJson.toByteArray())
                zipStream.closeEntry()
                
                // Add history
                val historyJson = serializeHistory(history)
                zipStream.putNextEntry(ZipEntry(HISTORY_FILE_NAME))
                zipStream.write(historyJson.toByteArray())
                zipStream.closeEntry()
                
                // Add cross references
                val crossRefsJson = serializeCrossRefs(crossRefs)
                zipStream.putNextEntry(ZipEntry(CROSS_REF_FILE_NAME))
                zipStream.write(crossRefsJson.toByteArray())
                zipStream.closeEntry()
            }
        }
    }

    /**
     * Returns null when decryption fails, when the JSON does not parse, or when no entry carries
     * the metadata name.
     */
    private fun extractEncryptedBackupMetadata(backupFile: File): BackupMetadata? {
        return try {
            val encryptedFile = EncryptedFile.Builder(
                context,
                backupFile,
                masterKey,
                EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
            ).build()
            
            encryptedFile.openFileInput().use { inputStream ->
                ZipInputStream(inputStream).use { zipStream ->
                    var entry = zipStream.nextEntry
                    while (entry != null) {
                        if (entry.name == METADATA_FILE_NAME) {
                            val metadataJson = String(zipStream.readBytes())
                            // Returning from inside the use blocks still closes the zip and
                            // encrypted streams.
                            return deserializeMetadata(metadataJson)
                        }
                        entry = zipStream.nextEntry
                    }
                }
            }
            null
        } catch (e: Exception) {
            Timber.e(e, "Failed to extract encrypted backup metadata")
            null
        }
    }

    /**
     * Every entry is read. A missing entry leaves its list empty, and a repeated entry name
     * appends to the list instead of replacing it.
     */
    private fun extractEncryptedBackupData(backupFile: File): BackupData? {
        return try {
            val encryptedFile = EncryptedFile.Builder(
                context,
                backupFile,
                masterKey,
                EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
            ).build()
            
            encryptedFile.openFileInput().use { inputStream ->
                ZipInputStream(inputStream).use { zipStream ->
                    val notes = mutableListOf<Note>()
                    val tags = mutableListOf<Tag>()
                    val history = mutableListOf<NoteHistory>()
                    val crossRefs = mutableListOf<NoteTagCrossRef>()
                    
                    var entry = zipStream.nextEntry
                    while (entry != null) {
                        // readBytes reads only up to the end of the current entry, after which
                        // nextEntry moves to the next one.
                        val content = String(zipStream.readBytes())
                        
                        when (entry.name) {
                            NOTES_FILE_NAME -> notes.addAll(deserializeNotes(content))
                            TAGS_FILE_NAME -> tags.addAll(deserializeTags(content))
                            HISTORY_FILE_NAME -> history.addAll(deserializeHistory(content))
                            CROSS_REF_FILE_NAME -> crossRefs.addAll(deserializeCrossRefs(content))
                        }
                        
                        entry = zipStream.nextEntry
                    }
                    
                    BackupData(notes, tags, history, crossRefs)
                }
            }
        } catch (e: Exception) {
            Timber.e(e, "Failed to extract encrypted backup data")
            null
        }
    }

    /**
     * The checksum covers notes, tags, history and links in that fixed order, not the metadata. It
     * re-serializes the decoded objects, so it hashes the mirror classes' output rather than the
     * raw entry bytes.
     */
    private fun calculateDataChecksum(backupData: BackupData): String {
        val combinedData = serializeNotes(backupData.notes) +
                         serializeTags(backupData.tags) +
                         serializeHistory(backupData.history) +
                         serializeCrossRefs(backupData.crossRefs)
        
        val digest = MessageDigest.getInstance("SHA-256")
        val hash = digest.digest(combinedData.toByteArray())
        // Each byte becomes two lowercase hex digits, for example 0x0a to "0a", giving 64
        // characters for SHA-256.
        return hash.joinToString("") { "%02x".format(it) }
    }

    private suspend fun performRestore(backupData: BackupData) {
        // Deletes and inserts share one transaction, so if any insert throws, the previous data
        // comes back and the exception reaches restoreFromBackup.
        database.withTransaction {
            // Clear existing data
            database.noteDao().deleteAllNotes()
            // Tags are cleared after notes, inside the same transaction as the inserts that
            // follow.
            database.tagDao().deleteAllTags()
            database.noteHistoryDao()
            
            // Insert restored data (maintaining relationships)
            backupData.tags.forEach { tag ->
                database.tagDao().insertTag(tag)
            }
            
            backupData.notes.forEach { note ->
                database.noteDao().insertNote(note)
            }
            
            backupData.history.forEach { history ->
                database.noteHistoryDao().insertHistoryEntry(history)
            }
            
            // Links are inserted last, after both the notes and the tags they join exist.
            backupData.crossRefs.forEach { crossRef ->
                database.tagDao().insertNoteTagCrossRef(crossRef)
            }
        }
    }

    // Simple JSON serialization helpers with @Serializable data classes
    private fun serializeMetadata(metadata: BackupMetadata): String {
        // Metadata is converted to its serializable mirror first, so only the fields that mirror
        // copies are written.
        return Json.encodeToString(SerializableBackupMetadata.serializer(), SerializableBackupMetadata.fromBackupMetadata(metadata))
    }

    private fun deserializeMetadata(json: String): BackupMetadata {
        // The default Json rejects keys it does not know, so metadata with extra fields throws
        // here and the metadata extraction returns null.
        return Json.decodeFromString(SerializableBackupMetadata.serializer(), json).toBackupMetadata()
    }

    private fun serializeNotes(notes: List<Note>): String {
        // Each Note is converted to its mirror class and the whole list is encoded as one JSON
        // array.
        return Json.encodeToString(ListSerializer(SerializableNote.serializer()), notes.map { SerializableNote.fromNote(it) })
    }

    private fun deserializeNotes(json: String): List<Note> {
        // The same ListSerializer decodes it, and an empty array gives an empty list.
        return Json.decodeFromString(ListSerializer(SerializableNote.serializer()), json).map { it.toNote() }
    }

    private fun serializeTags(tags: List<Tag>): String {
        return Json.encodeToString(ListSerializer(SerializableTag.serializer()), tags.map { SerializableTag.fromTag(it) })
    }

    private fun deserializeTags(json: String): List<Tag> {
        return Json.decodeFromString(ListSerializer(SerializableTag.serializer()), json).map { it.toTag() }
    }

    private fun serializeHistory(history: List<NoteHistory>): String {
        return Json.encodeToString(ListSerializer(SerializableNoteHistory.serializer()), history.map { SerializableNoteHistory.fromNoteHistory(it) })
    }

    private fun deserializeHistory(json: String): List<NoteHistory> {
        return Json.decodeFromString(ListSerializer(SerializableNoteHistory.serializer()), json).map { it.toNoteHistory() }
    }

    private fun serializeCrossRefs(crossRefs: List<NoteTagCrossRef>): String {
        return Json.encodeToString(ListSerializer(SerializableNoteTagCrossRef.serializer()), crossRefs.map { SerializableNoteTagCrossRef.fromCrossRef(it) })
    }

    private fun deserializeCrossRefs(json: String): List<NoteTagCrossRef> {
        return Json.decodeFromString(ListSerializer(SerializableNoteTagCrossRef.serializer()), json).map { it.toCrossRef() }
    }

    /**
     * Backslashes are escaped first so the backslashes added for quotes and newlines are not
     * doubled. For example, a"b becomes a\"b.
     */
    private fun escapeJson(str: String): String {
        return str.replace("\\", "\\\\")
                 .replace("\"", "\\\"")
                 .replace("\n", "\\n")
    }

    /**
     * The capture stops at the first comma, closing brace or quote, so for {"version":1,"x":2} and
     * key "version" it returns "1". It returns "" when the key is absent.
     */
    private fun extractJsonValue(json: String, key: String): String {
        val pattern = "\"$key\"\\s*:\\s*\"?([^,}\"]+)\"?"
        val regex = Regex(pattern)
        val match = regex.find(json)
        return match?.groupValues?.get(1) ?: ""
    }
}

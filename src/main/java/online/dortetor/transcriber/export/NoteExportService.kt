/*
 * Turns a list of notes with their tags into one export file in the app's external files
 * directory, as plain text, Markdown, JSON or CSV, and copies a note's recorded audio into the
 * shared Downloads folder. exportNotes moves to the IO dispatcher, dispatches to a per-format
 * writer and turns any exception into ExportResult.Error. Each writer names its file from the
 * current minute and returns an ExportResult.Success holding the file, MIME type, format and note
 * count. createShareIntent wraps such a file in a FileProvider URI for ACTION_SEND.
 * exportAudioFile resolves the stored audio name, then saves through MediaStore on Android 10 and
 * later or by direct copy on older releases; both date formatters are shared by every path.
 */
package online.dortetor.transcriber.export

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.data.entity.NoteColor
import online.dortetor.transcriber.data.entity.NoteWithTags
import timber.log.Timber

/**
 * Service responsible for exporting notes and audio files to various formats
 */
@Singleton
class NoteExportService @Inject constructor(
    private val context: Context,
) {
    
    /**
     * Human-readable timestamp used in headers, metadata lines and CSV cells, rendered in the
     * device's default locale and time zone.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    /**
     * Minute-precision stamp for export file names. Two exports of the same format within one
     * minute get the same name, and because FileWriter and writeText truncate, the later export
     * replaces the earlier file.
     */
    private val fileNameDateFormat = SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.getDefault())
    
    /**
     * Export notes to the specified format
     */
    suspend fun exportNotes(
        notes: List<NoteWithTags>,
        format: ExportFormat,
        includeMetadata: Boolean = true,
        includeTags: Boolean = true,
    ): ExportResult = withContext(Dispatchers.IO) {
        // Any exception from the chosen writer, such as a failed write, is logged and returned as
        // an Error value, so callers handle failure through the result type rather than a throw.
        try {
            // This when is the value of the withContext lambda, so it must cover every
            // ExportFormat constant; adding a format needs a branch here.
            when (format) {
                ExportFormat.PLAIN_TEXT -> exportToPlainText(notes, includeMetadata, includeTags)
                ExportFormat.MARKDOWN -> exportToMarkdown(notes, includeMetadata, includeTags)
                ExportFormat.JSON -> exportToJson(notes, includeMetadata, includeTags)
                ExportFormat.CSV -> exportToCsv(notes, includeMetadata, includeTags)
            }
        } catch (e: Exception) {
            Timber.e(e, "Failed to export notes to ${format.name}")
            ExportResult.Error("Failed to export notes: ${e.message}")
        }
    }
    
    /**
     * Export a single note
     */
    suspend fun exportSingleNote(
        note: NoteWithTags,
        format: ExportFormat,
        includeMetadata: Boolean = true,
        includeTags: Boolean = true,
    ): ExportResult = withContext(Dispatchers.IO) {
        // Delegates with a one-element list, so the output matches a bulk export of one note: the
        // header reads Total Notes: 1 and no trailing separator is written.
        exportNotes(listOf(note), format, includeMetadata, includeTags)
    }
    
    /**
     * Export notes to Plain Text format
     */
    private suspend fun exportToPlainText(
        notes: List<NoteWithTags>,
        includeMetadata: Boolean,
        includeTags: Boolean,
    ): ExportResult {
        val fileName = "notes_export_${fileNameDateFormat.format(Date())}.txt"
        // Written to the root of the app-specific external files directory; other apps reach it
        // through the FileProvider URI that createShareIntent builds.
        val file = File(context.getExternalFilesDir(null), fileName)
        
        // use closes the writer even when a write throws, and the exception still reaches the
        // catch in exportNotes; apply makes every appendLine below target this writer.
        FileWriter(file).use { writer ->
            writer.apply {
                appendLine("VoxaNotes Notes Export")
                appendLine("Exported: ${dateFormat.format(Date())}")
                appendLine("Total Notes: ${notes.size}")
                // Relies on the private String.times operator below, giving a rule of 50 equals
                // signs.
                appendLine("=" * 50)
                appendLine()
                
                notes.forEachIndexed { index, noteWithTags ->
                    val note = noteWithTags.note
                    val tags = noteWithTags.tags
                    
                    // Numbering is 1-based by list position, not by note id.
                    appendLine("Note ${index + 1}")
                    appendLine("-" * 20)
                    
                    if (includeMetadata) {
                        appendLine("Created: ${dateFormat.format(Date(note.createdAt))}")
                        // The Updated line appears only when the timestamps differ, so a note
                        // never edited shows just Created.
                        if (note.updatedAt != note.createdAt) {
                            appendLine("Updated: ${dateFormat.format(Date(note.updatedAt))}")
                        }
                        // Zero or negative values are skipped. Confidence is scaled and truncated
                        // by toInt, e.g. 0.876 becomes 87.6 and prints as 87%.
                        if (note.duration > 0) appendLine("Duration: ${formatDuration(note.duration)}")
                        if (note.confidenceScore > 0) appendLine("Confidence: ${(note.confidenceScore * 100).toInt()}%")
                        appendLine("Language: ${note.language}")
                        appendLine("Color: ${NoteColor.fromHex(note.color).colorName}")
                    }
                    
                    if (includeTags && tags.isNotEmpty()) {
                        appendLine("Tags: ${tags.joinToString(", ") { it.name }}")
                    }
                    
                    // With metadata on, Language and Color are always printed, so a blank line
                    // then always separates the header block from the body; with only tags it
                    // appears only when tags exist.
                    if (includeMetadata || (includeTags && tags.isNotEmpty())) {
                        appendLine()
                    }
                    
                    // The body prefers the enhanced text. ifBlank maps an empty or whitespace-only
                    // enhancement to null, so the elvis falls back to transcribedText; e.g.
                    // enhancedText of "  " prints the original transcription.
                    appendLine(note.enhancedText?.ifBlank { null } ?: note.transcribedText)
                    
                    // The separator goes only between notes, so the file ends right after the last
                    // body.
                    if (index < notes.size - 1) {
                        appendLine()
                        appendLine("=" * 50)
                        appendLine()
                    }
                }
            }
        }
        
        return ExportResult.Success(file, "text/plain", ExportFormat.PLAIN_TEXT, notes.size)
    }
    
    /**
     * Export notes to Markdown format
     */
    private suspend fun exportToMarkdown(
        notes: List<NoteWithTags>,
        includeMetadata: Boolean,
        includeTags: Boolean,
    ): ExportResult {
        val fileName = "notes_export_${fileNameDateFormat.format(Date())}.md"
        val file = File(context.getExternalFilesDir(null), fileName)
        
        FileWriter(file).use { writer ->
            writer.apply {
                // Same note order and field rules as the plain-text writer, expressed as Markdown
                // headings, bold labels and horizontal rules.
                appendLine("# VoxaNotes Notes Export")
                appendLine()
                appendLine("**Exported:** ${dateFormat.format(Date())}")
                appendLine("**Total Notes:** ${notes.size}")
                appendLine()
                appendLine("---")
                appendLine()
                
                notes.forEachIndexed { index, noteWithTags ->
                    val note = noteWithTags.note
                    val tags = noteWithTags.tags
                    
                    appendLine("## Note ${index + 1}")
                    appendLine()
                    
                    if (includeMetadata) {
                        appendLine("**Created:** ${dateFormat.format(Date(note.createdAt))}")
                        if (note.updatedAt != note.createdAt) {
                            appendLine("**Updated:** ${dateFormat.format(Date(note.updatedAt))}")
                        }
                        if (note.duration > 0) appendLine("**Duration:** ${formatDuration(note.duration)}")
                        if (note.confidenceScore > 0) appendLine("**Confidence:** ${(note.confidenceScore * 100).toInt()}%")
                        appendLine("**Language:** ${note.language}")
                        appendLine("**Color:** ${NoteColor.fromHex(note.color).colorName}")
                        // Unlike the plain-text writer, the metadata block ends with its own blank
                        // line, and the tag block below adds another of its own.
                        appendLine()
                    }
                    
                    if (includeTags && tags.isNotEmpty()) {
                        // Tags become inline code spans on one line, each followed by a space; the
                        // first appendLine ends that line and the second leaves a blank line
                        // before the body.
                        append("**Tags:** ")
                        tags.forEach { tag ->
                            append("`${tag.name}` ")
                        }
                        appendLine()
                        appendLine()
                    }
                    
                    // Same enhanced-or-original choice as the other formats; the text is written
                    // as is, so any Markdown syntax inside it renders as formatting.
                    appendLine(note.enhancedText?.ifBlank { null } ?: note.transcribedText)
                    
                    if (index < notes.size - 1) {
                        appendLine()
                        appendLine("---")
                        appendLine()
                    }
                }
            }
        }
        
        return ExportResult.Success(file, "text/markdown", ExportFormat.MARKDOWN, notes.size)
    }
    
    /**
     * Export notes to JSON format
     */
    private suspend fun exportToJson(
        notes: List<NoteWithTags>,
        includeMetadata: Boolean,
        includeTags: Boolean,
    ): ExportResult {
        val fileName = "notes_export_${fileNameDateFormat.format(Date())}.json"
        val file = File(context.getExternalFilesDir(null), fileName)
        
        // Builds an in-memory ExportData tree first, then serialises it by hand in
        // createJsonString; exportedAt stays raw epoch milliseconds rather than a formatted date.
        val exportData = ExportData(
            exportedAt = System.currentTimeMillis(),
            totalNotes = notes.size,
            notes = notes.map { noteWithTags ->
                val note = noteWithTags.note
                val tags = noteWithTags.tags
                
                // originalText and enhancedText are set only when a non-blank enhancement exists,
                // so a note without one carries just content. Metadata fields become null when
                // includeMetadata is false, and createJsonString then omits them; excluded tags
                // become an empty list, so "tags": [] still appears.
                ExportedNote(
                    id = note.id,
                    content = note.enhancedText?.ifBlank { null } ?: note.transcribedText,
                    originalText = if (!note.enhancedText.isNullOrBlank()) note.transcribedText else null,
                    enhancedText = if (!note.enhancedText.isNullOrBlank()) note.enhancedText else null,
                    createdAt = if (includeMetadata) note.createdAt else null,
                    updatedAt = if (includeMetadata) note.updatedAt else null,
                    duration = if (includeMetadata) note.duration else null,
                    confidenceScore = if (includeMetadata) note.confidenceScore else null,
                    language = if (includeMetadata) note.language else null,
                    color = if (includeMetadata) NoteColor.fromHex(note.color).colorName else null,
                    audioFileName = if (includeMetadata) note.audioFileName else null,
                    tags = if (includeTags) tags.map { tag ->
                        ExportedTag(
                            name = tag.name,
                            color = tag.color,
                            isAutoGenerated = tag.isAutoGenerated,
                            usageCount = tag.usageCount,
                        )
                    } else emptyList(),
                )
            },
        )
        
        // writeText encodes as UTF-8 and replaces any existing file of the same name.
        file.writeText(createJsonString(exportData))
        
        return ExportResult.Success(file, "application/json", ExportFormat.JSON, notes.size)
    }
    
    /**
     * Export notes to CSV format
     */
    private suspend fun exportToCsv(
        notes: List<NoteWithTags>,
        includeMetadata: Boolean,
        includeTags: Boolean,
    ): ExportResult {
        val fileName = "notes_export_${fileNameDateFormat.format(Date())}.csv"
        val file = File(context.getExternalFilesDir(null), fileName)
        
        FileWriter(file).use { writer ->
            // CSV Header
            val headers = mutableListOf("ID", "Content")
            if (includeMetadata) {
                headers.addAll(listOf("Created", "Updated", "Duration", "Confidence", "Language", "Color"))
            }
            if (includeTags) {
                headers.add("Tags")
            }
            
            // Every header is wrapped in double quotes, matching the quoting of every data cell.
            writer.appendLine(headers.joinToString(",") { "\"$it\"" })
            
            // CSV Data
            notes.forEach { noteWithTags ->
                val note = noteWithTags.note
                val tags = noteWithTags.tags
                
                val row = mutableListOf<String>()
                row.add("\"${note.id}\"")
                // Embedded quotes are doubled inside a quoted cell, so a"b is written as "a""b";
                // newlines in the text stay inside the quoted cell.
                row.add("\"${(note.enhancedText?.ifBlank { null } ?: note.transcribedText).replace("\"", "\"\"")}\"")
                
                if (includeMetadata) {
                    // Unlike the text formats, Updated is always written here, even when it equals
                    // Created.
                    row.add("\"${dateFormat.format(Date(note.createdAt))}\"")
                    row.add("\"${dateFormat.format(Date(note.updatedAt))}\"")
                    // A non-positive duration or confidence yields an empty quoted cell, keeping
                    // the column count fixed.
                    row.add("\"${if (note.duration > 0) formatDuration(note.duration) else ""}\"")
                    row.add("\"${if (note.confidenceScore > 0) "${(note.confidenceScore * 100).toInt()}%" else ""}\"")
                    row.add("\"${note.language}\"")
                    row.add("\"${NoteColor.fromHex(note.color).colorName}\"")
                }
                
                if (includeTags) {
                    // All tag names share one cell, joined by "; ", with quotes doubled as for the
                    // content.
                    row.add("\"${tags.joinToString("; ") { it.name }.replace("\"", "\"\"")}\"")
                }
                
                writer.appendLine(row.joinToString(","))
            }
        }
        
        return ExportResult.Success(file, "text/csv", ExportFormat.CSV, notes.size)
    }
    
    /**
     * Create a shareable intent for the exported file
     */
    fun createShareIntent(exportResult: ExportResult.Success): Intent? {
        // The authority must match a FileProvider declared for this package whose paths cover the
        // export directory; getUriForFile throws otherwise, and that is returned as null.
        return try {
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                exportResult.file,
            )
            
            // Sent as a plain ACTION_SEND without a chooser; the read-grant flag lets the
            // receiving app open the content URI.
            Intent(Intent.ACTION_SEND).apply {
                type = exportResult.mimeType
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, "Exported Notes")
                putExtra(Intent.EXTRA_TEXT, "Notes exported from VoxaNotes")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        } catch (e: Exception) {
            Timber.e(e, "Failed to create share intent")
            null
        }
    }
    
    /**
     * Integer division truncates at each step. For example 125000 ms is 125 s, giving "2m 5s";
     * 3725000 ms is 3725 s, giving "1h 2m" with seconds dropped; anything under 1000 ms gives
     * "0s".
     */
    private fun formatDuration(durationMs: Long): String {
        val seconds = durationMs / 1000
        return when {
            seconds < 60 -> "${seconds}s"
            seconds < 3600 -> "${seconds / 60}m ${seconds % 60}s"
            else -> "${seconds / 3600}h ${(seconds % 3600) / 60}m"
        }
    }
    
    /**
     * Helper function to repeat a string
     */
    private operator fun String.times(count: Int): String {
        // A count of 0 gives an empty string; a negative count makes repeat throw
        // IllegalArgumentException.
        return this.repeat(count)
    }
    
    /**
     * Export audio file associated with a note
     */
    suspend fun exportAudioFile(note: Note): AudioExportResult = withContext(Dispatchers.IO) {
        try {
            val audioFileName = note.audioFileName
            // A null or blank name returns an Error before any storage is touched.
            if (audioFileName.isNullOrBlank()) {
                return@withContext AudioExportResult.Error("No audio file associated with this note")
            }
            
            // resolveAudioFile can return a path that does not exist, hence the existence check
            // below.
            val audioFile = resolveAudioFile(audioFileName)
            
            if (!audioFile.exists()) {
                return@withContext AudioExportResult.Error("Audio file not found: ${audioFile.absolutePath}")
            }
            
            // Generate export filename
            val exportFileName = "VoxaNotes_Audio_${fileNameDateFormat.format(Date(note.createdAt))}.wav"
            
            // The export name comes from the note's creation time at minute precision and always
            // ends in .wav. On Android 10 (Q) and later the copy goes through MediaStore's
            // Downloads collection; earlier releases write into the public Downloads directory
            // directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Modern approach: Use MediaStore Downloads collection
                exportToDownloadsModern(audioFile, exportFileName, note)
            } else {
                // Legacy approach: Direct file copy
                exportToDownloadsLegacy(audioFile, exportFileName, note)
            }
            
        } catch (e: Exception) {
            // The helpers catch their own failures, so this mainly covers resolveAudioFile and
            // building the file name.
            Timber.e(e, "Failed to export audio file for note ${note.id}")
            AudioExportResult.Error("Failed to export audio: ${e.message}")
        }
    }
    
    /**
     * Export using MediaStore Downloads collection (Android 10+)
     */
    private suspend fun exportToDownloadsModern(
        sourceFile: File, 
        fileName: String, 
        note: Note
    ): AudioExportResult = withContext(Dispatchers.IO) {
        try {
            // These columns describe the new Downloads row: display name, MIME type and a relative
            // path that places it under the Downloads directory.
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                // The platform's type for .wav (audio/x-wav): MediaStore refuses a type its MIME table lacks.
                put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension("wav"))
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // IS_PENDING set to 1 keeps the item hidden from other apps while its bytes
                    // are copied; it is cleared after the copy completes.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
            }
            
            val resolver = context.contentResolver
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            } else {
                // Fallback for older versions
                return@withContext exportToDownloadsLegacy(sourceFile, fileName, note)
            }
            
            // insert returns null when the row cannot be created, which falls through to the elvis
            // Error at the end.
            uri?.let { 
                val outputStream = resolver.openOutputStream(it)
                    ?: return@withContext AudioExportResult.Error("Failed to write audio file")
                // The output stream is fully written and closed before the pending flag is
                // cleared, so other apps never see a partial file.
                outputStream.use { stream ->
                    sourceFile.inputStream().use { inputStream ->
                        inputStream.copyTo(stream)
                    }
                }
                
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The values are cleared so that the update changes only IS_PENDING and not
                    // the name or path.
                    values.clear()
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                    resolver.update(it, values, null, null)
                }
                
                Timber.d("Audio exported successfully to Downloads: $fileName")
                val shareIntent = createModernAudioShareIntent(it, note, fileName)
                // The result is only a content URI, so no File is available; callers use the share
                // intent instead.
                AudioExportResult.Success(null, shareIntent, note) // file is null for MediaStore URIs
            } ?: AudioExportResult.Error("Failed to create file in Downloads")
            
        } catch (e: Exception) {
            Timber.e(e, "Failed to export to Downloads using MediaStore Downloads")
            AudioExportResult.Error("Failed to save to Downloads: ${e.message}")
        }
    }
    
    /**
     * Export using direct file access (Legacy)
     */
    private suspend fun exportToDownloadsLegacy(
        sourceFile: File, 
        fileName: String, 
        note: Note
    ): AudioExportResult = withContext(Dispatchers.IO) {
        try {
            // mkdirs' return value is ignored; if the directory cannot be created, the failure
            // surfaces as an exception from copyFile and is caught below.
            val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            if (!downloadDir.exists()) {
                downloadDir.mkdirs()
            }
            
            val destinationFile = File(downloadDir, fileName)
            // copyFile truncates any existing file with the same name in Downloads.
            copyFile(sourceFile, destinationFile)
            
            Timber.d("Audio exported successfully to Downloads: ${destinationFile.absolutePath}")
            // If the FileProvider paths do not cover Downloads, this intent is null, yet the
            // result is still a Success carrying the copied file.
            val shareIntent = createAudioShareIntent(destinationFile, note)
            AudioExportResult.Success(destinationFile, shareIntent, note)
            
        } catch (e: Exception) {
            Timber.e(e, "Failed to export to Downloads using legacy storage")
            AudioExportResult.Error("Failed to save to Downloads: ${e.message}")
        }
    }
    
    /**
     * Resolve audio file location with fallback support
     */
    private fun resolveAudioFile(audioFileName: String): File {
        // Try as direct path first
        if (audioFileName.contains("/")) {
            // A name containing a slash is taken as a full path and returned without checking that
            // it exists.
            return File(audioFileName)
        }
        
        // Try in audio_recordings directory first
        val recordingsFile = File(File(context.filesDir, "audio_recordings"), audioFileName)
        // Looks under filesDir/audio_recordings first, then under cacheDir/audio_temp.
        if (recordingsFile.exists()) {
            return recordingsFile
        }
        
        // Fallback to audio_temp
        val tempFile = File(File(context.cacheDir, "audio_temp"), audioFileName)
        // When neither file exists, the recordings path is returned, so the caller's not-found
        // error names that location.
        return if (tempFile.exists()) tempFile else recordingsFile
    }
    
    /**
     * Create intent for sharing audio files (legacy)
     */
    private fun createAudioShareIntent(
        audioFile: File,
        note: Note,
    ): Intent? {
        return try {
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                audioFile,
            )
            
            Intent(Intent.ACTION_SEND).apply {
                // The MIME type is fixed as audio/wav, whatever the source file contains.
                type = "audio/wav"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, "VoxaNotes Audio Recording")
                // The duration goes through formatDuration, so a note with duration 0 reads
                // "(0s)".
                putExtra(Intent.EXTRA_TEXT, "Audio recording from VoxaNotes (${formatDuration(note.duration)})")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        } catch (e: Exception) {
            Timber.e(e, "Failed to create audio share intent")
            null
        }
    }
    
    /**
     * Create intent for sharing audio files from MediaStore (modern)
     */
    private fun createModernAudioShareIntent(
        mediaUri: Uri,
        note: Note,
        fileName: String,
    ): Intent? {
        return try {
            // Shares the MediaStore content URI directly, with no FileProvider; the read-grant
            // flag applies to that URI.
            Intent(Intent.ACTION_SEND).apply {
                type = "audio/wav"
                putExtra(Intent.EXTRA_STREAM, mediaUri)
                putExtra(Intent.EXTRA_SUBJECT, "VoxaNotes Audio Recording")
                // Adds the saved Downloads file name on a second line after the duration.
                putExtra(Intent.EXTRA_TEXT, "Audio recording from VoxaNotes (${formatDuration(note.duration)})\nSaved to Downloads: $fileName")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        } catch (e: Exception) {
            Timber.e(e, "Failed to create modern audio share intent")
            null
        }
    }
    
    /**
     * Copy file from source to destination
     */
    private fun copyFile(source: File, destination: File) {
        // Both streams are closed by use even if the copy throws; the destination is truncated
        // before writing.
        source.inputStream().use { input ->
            destination.outputStream().use { output ->
                input.copyTo(output)
            }
        }
    }
    
    /**
     * Create JSON string from export data
     */
    private fun createJsonString(data: ExportData): String {
        // Writes fixed two-space indentation level by level and emits only the fields that are
        // non-null on each ExportedNote.
        val json = StringBuilder()
        json.appendLine("{")
        json.appendLine("  \"exportedAt\": ${data.exportedAt},")
        json.appendLine("  \"totalNotes\": ${data.totalNotes},")
        json.appendLine("  \"notes\": [")
        
        data.notes.forEachIndexed { index, note ->
            json.appendLine("    {")
            // The id is always written as a quoted string, whatever its underlying type.
            json.appendLine("      \"id\": \"${note.id}\",")
            json.appendLine("      \"content\": \"${escapeJsonString(note.content)}\",")
            
            // Each optional field ends in a comma, which stays valid JSON because "tags" is always
            // written after them.
            if (note.originalText != null) {
                json.appendLine("      \"originalText\": \"${escapeJsonString(note.originalText)}\",")
            }
            if (note.enhancedText != null) {
                json.appendLine("      \"enhancedText\": \"${escapeJsonString(note.enhancedText)}\",")
            }
            if (note.createdAt != null) {
                json.appendLine("      \"createdAt\": ${note.createdAt},")
            }
            if (note.updatedAt != null) {
                json.appendLine("      \"updatedAt\": ${note.updatedAt},")
            }
            if (note.duration != null) {
                json.appendLine("      \"duration\": ${note.duration},")
            }
            if (note.confidenceScore != null) {
                json.appendLine("      \"confidenceScore\": ${note.confidenceScore},")
            }
            if (note.language != null) {
                json.appendLine("      \"language\": \"${note.language}\",")
            }
            if (note.color != null) {
                json.appendLine("      \"color\": \"${note.color}\",")
            }
            if (note.audioFileName != null) {
                json.appendLine("      \"audioFileName\": \"${note.audioFileName}\",")
            }
            
            json.appendLine("      \"tags\": [")
            note.tags.forEachIndexed { tagIndex, tag ->
                json.appendLine("        {")
                json.appendLine("          \"name\": \"${escapeJsonString(tag.name)}\",")
                json.appendLine("          \"color\": \"${tag.color}\",")
                json.appendLine("          \"isAutoGenerated\": ${tag.isAutoGenerated},")
                json.appendLine("          \"usageCount\": ${tag.usageCount}")
                // A comma follows every tag except the last, giving a valid array; the note
                // objects use the same rule below.
                json.appendLine("        }${if (tagIndex < note.tags.size - 1) "," else ""}")
            }
            json.appendLine("      ]")
            
            json.appendLine("    }${if (index < data.notes.size - 1) "," else ""}")
        }
        
        json.appendLine("  ]")
        json.appendLine("}")
        return json.toString()
    }
    
    /**
     * Escape special characters in JSON strings
     */
    private fun escapeJsonString(str: String): String {
        // Backslashes are replaced first, so the backslashes added by the later replacements are
        // not doubled again; for example a"b becomes a\"b and a newline becomes \n.
        return str.replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\t", "\\t")
    }
}

/*
 * Records a per-note log of content changes through the injected history DAO and reads that log
 * back. Each track method builds one NoteHistory row holding the text before and after the change,
 * a change type, and the word and character counts of the resulting text, then inserts it. Every
 * public method except getNoteHistory runs on the IO dispatcher. The private cleanup has no
 * dispatcher switch of its own; it runs inside trackNoteEdit's IO context, its only caller.
 */
package online.dortetor.transcriber.history

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import online.dortetor.transcriber.data.dao.NoteHistoryDao
import online.dortetor.transcriber.data.entity.ChangeType
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.data.entity.NoteHistory

@Singleton
class NoteHistoryService @Inject constructor(
    private val historyDao: NoteHistoryDao
) {
    
    companion object {
        private const val HISTORY_RETENTION_DAYS = 30L
        /**
         * The 30L keeps the product a Long: 30 × 86,400,000 = 2,592,000,000 ms, which exceeds Int
         * range.
         */
        private const val HISTORY_RETENTION_MILLIS = HISTORY_RETENTION_DAYS * 24 * 60 * 60 * 1000
        private const val MAX_HISTORY_ENTRIES = 50
    }
    
    suspend fun getNoteHistory(noteId: String): Flow<List<NoteHistory>> {
        // Hands back the DAO's Flow as is, without switching dispatcher.
        return historyDao.getNoteHistory(noteId)
    }
    
    suspend fun getRecentHistory(noteId: String, limit: Int = 10): List<NoteHistory> = withContext(Dispatchers.IO) {
        historyDao.getRecentHistory(noteId, limit)
    }
    
    suspend fun trackNoteCreation(note: Note): Unit = withContext(Dispatchers.IO) {
        // Uses enhancedText when it is non-null, otherwise transcribedText, for the content and
        // both counts, with an empty previous content. Words are counted by splitting on
        // whitespace runs and dropping blank pieces, so "  hi there " counts 2 and empty text
        // counts 0.
        val historyEntry = NoteHistory(
            noteId = note.id,
            previousContent = "",
            newContent = note.enhancedText ?: note.transcribedText,
            changeType = ChangeType.CREATED.toString(),
            changeDescription = "Note created",
            wordCount = (note.enhancedText ?: note.transcribedText).split(Regex("\\s+")).filter { it.isNotBlank() }.size,
            characterCount = (note.enhancedText ?: note.transcribedText).length
        )
        historyDao.insertHistoryEntry(historyEntry)
    }
    
    suspend fun trackNoteEdit(noteId: String, previousContent: String, newContent: String, changeDescription: String? = null) = withContext(Dispatchers.IO) {
        // Identical texts insert no row and skip the cleanup.
        if (previousContent == newContent) return@withContext // No changes to track
        
        val historyEntry = NoteHistory(
            noteId = noteId,
            previousContent = previousContent,
            newContent = newContent,
            changeType = ChangeType.EDITED.toString(),
            changeDescription = changeDescription,
            wordCount = newContent.split(Regex("\\s+")).filter { it.isNotBlank() }.size,
            characterCount = newContent.length
        )
        // Cleanup runs after the insert, so its count includes the new entry.
        historyDao.insertHistoryEntry(historyEntry)
        
        // Clean up if history is getting too long
        cleanupOldHistoryForNote(noteId)
    }
    
    suspend fun trackNoteEnhancement(noteId: String, originalText: String, enhancedText: String): Unit = withContext(Dispatchers.IO) {
        val historyEntry = NoteHistory(
            noteId = noteId,
            previousContent = originalText,
            newContent = enhancedText,
            changeType = ChangeType.ENHANCED.toString(),
            changeDescription = "Text enhanced by ML Kit",
            wordCount = enhancedText.split(Regex("\\s+")).filter { it.isNotBlank() }.size,
            characterCount = enhancedText.length
        )
        historyDao.insertHistoryEntry(historyEntry)
    }
    
    suspend fun restoreFromHistory(noteId: String, historyEntry: NoteHistory): String = withContext(Dispatchers.IO) {
        // Inverts the chosen entry: its new content becomes the previous content, and its previous
        // content becomes the restored text. Restoring a CREATED entry therefore yields an empty
        // string.
        val restoreEntry = NoteHistory(
            noteId = noteId,
            previousContent = historyEntry.newContent,
            newContent = historyEntry.previousContent,
            changeType = ChangeType.RESTORED.toString(),
            changeDescription = "Restored from version ${historyEntry.timestamp}",
            wordCount = historyEntry.previousContent.split(Regex("\\s+")).filter { it.isNotBlank() }.size,
            characterCount = historyEntry.previousContent.length
        )
        historyDao.insertHistoryEntry(restoreEntry)
        // The caller gets the restored text to apply to the note; no cleanup runs here.
        return@withContext historyEntry.previousContent
    }
    
    private fun cleanupOldHistoryForNote(noteId: String) {
        val historyCount = historyDao.getHistoryCount(noteId)
        // The DAO receives a cutoff of now minus 30 days only when the note has more than 50
        // entries; at 50 or fewer nothing is passed.
        if (historyCount > MAX_HISTORY_ENTRIES) {
            val cutoffDate = System.currentTimeMillis() - HISTORY_RETENTION_MILLIS
            historyDao.cleanupOldHistory(noteId, cutoffDate)
        }
    }
    
    suspend fun cleanupAllOldHistory(): Unit = withContext(Dispatchers.IO) {
        // Uses the same 30-day cutoff as the per-note cleanup, but covers all notes and skips the
        // entry-count check.
        val cutoffDate = System.currentTimeMillis() - HISTORY_RETENTION_MILLIS
        historyDao.cleanupAllOldHistory(cutoffDate)
    }
}
